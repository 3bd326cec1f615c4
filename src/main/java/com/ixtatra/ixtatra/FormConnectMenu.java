package com.ixtatra.ixtatra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Активити меню.
 */
public class FormConnectMenu extends AppCompatActivity {
    private IxtatraApplication app;
    private Data data;
    SquareLayout tapHere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_connect_menu);

        // Глобальные данные
        app = (IxtatraApplication) getApplication();
        data = app.getData(this);

        // Обработчик измерения
        data.setStandardMeasureListener();

        // --------------------------------- Подключение Bluetooth --------------------------------------
        ImageView bluetoothLogo = (ImageView) findViewById(R.id.bluetooth_logo);
        TextView  bluetoothLogoText = (TextView) findViewById(R.id.bluetooth_logo_text);
        View.OnClickListener connectBluetooth = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.connect();
            }
        };
        // The logo and its caption both start the same device search.
        bluetoothLogo.setOnClickListener(connectBluetooth);
        bluetoothLogoText.setOnClickListener(connectBluetooth);

        // --------------------------------- Спрятать TAP here ------------------------------------------
        tapHere = (SquareLayout) findViewById(R.id.tap_here);
        // Once the hint has been acknowledged, it stays hidden on later launches.
        if (data.getSettings().isAlreadyReadMenuHint())
            tapHere.setVisibility(View.GONE);
        tapHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapHereClick();
            }
        });

        // --------------------------------- Фото/Наброски ----------------------------------------------
        CustomImage photoSketches = (CustomImage) findViewById(R.id.photo_sketches);
        photoSketches.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                data.openGallery(Gallery.Type.PHOTO_SKETCH);
            }
        });

        // --------------------------------- Черчение ---------------------------------------------------
        CustomImage drawPlans = (CustomImage) findViewById(R.id.draw_plans);
        drawPlans.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                data.openGallery(Gallery.Type.DRAW_PLAN);
            }
        });

        // -------------------------------- Измерения ---------------------------------------------------
        CustomImage measurements = (CustomImage) findViewById(R.id.measurements);
        measurements.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                data.openMeasurements();
            }
        });

        // -------------------------------- Расчёты -----------------------------------------------------
        CustomImage calculations = (CustomImage) findViewById(R.id.calculations);
        calculations.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                data.openCalculations();
            }
        });

        // -------------------------------- Помощь ------------------------------------------------------
        CustomImage help = (CustomImage) findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Built on the activity Data reports as current, not on this one directly.
                DialogHelp dialogHelp = new DialogHelp(data.getCurrentActivity());
                dialogHelp.showDialog();
            }
        });

        // -------------------------------- Настройки ---------------------------------------------------
        CustomImage settings = (CustomImage) findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DialogSettings dialogSettings = new DialogSettings(data.getCurrentActivity(), data);
                dialogSettings.showDialog();
            }
        });
    }
    
    /**
     * The setting is saved right away, so the hint stays hidden after a restart.
     */
    void tapHereClick() {
        tapHere.setVisibility(View.GONE);
        data.getSettings().setAlreadyReadMenuHint(true);
        data.saveSettings();
    }

    // Отметка о сворачивании и восстановлении приложения.
    @Override
    protected void onPause() {
        data.setMinimized(true);
        super.onPause();
    }
    @Override
    protected void onResume() {
        // The returned Data is not stored again. The field keeps the instance from onCreate.
        app.getData(this);
        data.setMinimized(false);
        super.onResume();
    }
    @Override
    protected void onRestart() {
        app.getData(this);
        super.onRestart();
    }
}
