/*
 * Main menu screen that registers itself with the application object, installs the standard
 * measurement listener and wires each tile to an action: the Bluetooth logo and its caption start
 * the device search through app.connect, four tiles open the galleries, measurements and
 * calculations through OpenForms, and two open help and settings dialogs. A "tap here" hint stays
 * visible until the user taps it, after which a flag in Settings keeps it hidden on later
 * launches. The lifecycle overrides keep this activity registered as current and keep the
 * application's minimized flag in step with pause and resume.
 */
package com.ixtatra.ixtatra;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Активити меню.
 */
public class FormConnectMenu extends AppCompatActivity {
    private IxtatraApplication app;
    /**
     * Kept as a field so tapHereClick can hide the hint after onCreate has finished.
     */
    SquareLayout tapHere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_connect_menu);

        // Глобальные данные
        app = (IxtatraApplication) getApplication();
        app.registerFrame(this);

        // Обработчик измерения
        app.setStandardMeasureListener();

        // --------------------------------- Подключение Bluetooth --------------------------------------
        ImageView bluetoothLogo = (ImageView) findViewById(R.id.bluetooth_logo);
        TextView  bluetoothLogoText = (TextView) findViewById(R.id.bluetooth_logo_text);
        // One listener is shared by the logo and its caption, so a tap on either starts the same
        // device search.
        View.OnClickListener connectBluetooth = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.connect();
            }
        };
        bluetoothLogo.setOnClickListener(connectBluetooth);
        bluetoothLogoText.setOnClickListener(connectBluetooth);

        // --------------------------------- Спрятать TAP here ------------------------------------------
        tapHere = (SquareLayout) findViewById(R.id.tap_here);
        // Settings are read before the hint flag is checked, so a flag stored on an earlier launch
        // hides the hint at once.
        Settings.Companion.readSettings(this);
        if (Settings.Companion.isAlreadyReadMenuHint())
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
                // Both gallery tiles open the same form and differ only in the Gallery.Type they
                // pass.
                OpenForms.INSTANCE.openGallery(FormConnectMenu.this, Gallery.Type.PHOTO_SKETCH);
            }
        });

        // --------------------------------- Черчение ---------------------------------------------------
        CustomImage drawPlans = (CustomImage) findViewById(R.id.draw_plans);
        drawPlans.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                OpenForms.INSTANCE.openGallery(FormConnectMenu.this, Gallery.Type.DRAW_PLAN);
            }
        });

        // -------------------------------- Измерения ---------------------------------------------------
        CustomImage measurements = (CustomImage) findViewById(R.id.measurements);
        measurements.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                OpenForms.INSTANCE.openMeasurements(FormConnectMenu.this);
            }
        });

        // -------------------------------- Расчёты -----------------------------------------------------
        CustomImage calculations = (CustomImage) findViewById(R.id.calculations);
        calculations.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                OpenForms.INSTANCE.openCalculations(FormConnectMenu.this);
            }
        });

        // -------------------------------- Помощь ------------------------------------------------------
        CustomImage help = (CustomImage) findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Built on the activity the application reports as current, not on this one directly.
                DialogHelp dialogHelp = new DialogHelp(app.getCurrentActivity());
                dialogHelp.showDialog();
            }
        });

        // -------------------------------- Настройки ---------------------------------------------------
        CustomImage settings = (CustomImage) findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Like the help dialog, it is built on the activity the application reports as
                // current.
                DialogSettings dialogSettings = new DialogSettings(app.getCurrentActivity());
                dialogSettings.showDialog();
            }
        });
    }
    
    /**
     * Hides the hint right away and stores the flag, so the check in onCreate keeps it hidden on
     * the next launch.
     */
    void tapHereClick() {
        tapHere.setVisibility(View.GONE);
        Settings.Companion.setAlreadyReadMenuHint(this);
    }

    // Отметка о сворачивании и восстановлении приложения.
    @Override
    protected void onPause() {
        // Pause sets the minimized flag; resume registers this activity again and clears the flag,
        // and restart registers it as well.
        app.setMinimized(true);
        super.onPause();
    }
    @Override
    protected void onResume() {
        app.registerFrame(this);
        app.setMinimized(false);
        super.onResume();
    }
    @Override
    protected void onRestart() {
        app.registerFrame(this);
        super.onRestart();
    }
}
