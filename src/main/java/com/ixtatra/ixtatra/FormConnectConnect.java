package com.ixtatra.ixtatra;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Форма подключения к Bluetooth XP4000.
 */
public class FormConnectConnect extends AppCompatActivity {
    private IxtatraApplication app;

    /**
     * Opening this form starts the device search at once. IxtatraApplication.connect handles the outcome.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_connect_xp4);

        // Глобальные данные
        app = (IxtatraApplication) getApplication();
        app.registerFrame(this);

        // Обработчик измерения
        app.setStandardMeasureListener();

        // Попытка подключиться к XP4000
        app.connect();
    }

    // Отметка о сворачивании и восстановлении приложения.
    @Override
    protected void onPause() {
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

    // -----------------------------------------------------------
    //            Завершение получения разрешений.
    // -----------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code and the results are passed on. The Bluetooth module matches them
        // by code and order.
        app.completePermission(requestCode, grantResults);
    }
}
