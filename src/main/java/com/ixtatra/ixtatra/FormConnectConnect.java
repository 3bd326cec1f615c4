package com.ixtatra.ixtatra;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

/**
 * Форма подключения к Bluetooth XP4000.
 */
public class FormConnectXP4 extends AppCompatActivity {
    private IxtatraApplication app;
    private Data data;

    /**
     * Opening this form starts the device search at once. Data.connect handles the outcome.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_connect_xp4);

        // Глобальные данные
        app = (IxtatraApplication) getApplication();
        data = app.getData(this);

        // Обработчик измерения
        data.setStandardMeasureListener();

        // Попытка подключиться к XP4000
        data.connect();
    }

    // Отметка о сворачивании и восстановлении приложения.
    @Override
    protected void onPause() {
        data.setMinimized(true);
        super.onPause();
    }
    @Override
    protected void onResume() {
        app.getData(this);
        data.setMinimized(false);
        super.onResume();
    }
    @Override
    protected void onRestart() {
        app.getData(this);
        super.onRestart();
    }

    // -----------------------------------------------------------
    //            Завершение получения разрешений.
    // -----------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code and the results are passed on. The Bluetooth module matches them
        // by code and order.
        data.completePermission(requestCode, grantResults);
    }
}
