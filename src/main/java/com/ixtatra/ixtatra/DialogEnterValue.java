package com.ixtatra.ixtatra;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Всплывающая модальная форма ввода данных пользователем.
 */
class DialogEnterValue extends Dialog {
    /**
     * Обработчик ввода данных пользователем.
     */
    interface OnEnterDataListener {
        /**
         * Вызывается при нажатии кнопки Ок и передаёт введённые данные
         * @param data Введённые данные.
         */
        void OnEnterData(String data);
    }
    /**
     * When true, the field takes decimal numbers only.
     */
    private boolean isNumber = false;
    DialogEnterValue(Context context) {
        super(context);
    }
    DialogEnterValue(Context context, boolean isNumber) {
        super(context);
        this.isNumber = isNumber;
    }

    /**
     * Показ диалогового окна.
     * @param defaultValue Значение по умолчанию.
     * @param message Сообщение пользователю.
     * @param onEnterDataListener Обработчик ввода данных.
     */
    void showDialog(String defaultValue, String message, final OnEnterDataListener onEnterDataListener) {
        // The layout must be set before findViewById below, or the views are not found.
        setContentView(R.layout.dialog_prompt);

        setTitle("");

        //-------------------------- Поле ввода данных -------------------------
        final EditText prompt = (EditText) findViewById(R.id.prompt);
        if (isNumber) {
            prompt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // A non-empty default is preselected, so typing replaces it. A null or empty default
        // leaves the field blank.
        if ((defaultValue != null) && (!defaultValue.isEmpty())) {
            prompt.setText(defaultValue);
            prompt.requestFocus();
            prompt.selectAll();
        }

        //--------------------------- Кнопка Ок --------------------------------
        Button buttonOk = (Button) findViewById(R.id.ok_button);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, and the dialog closes either way. Cancel closes
                // without calling it.
                if (onEnterDataListener != null)
                    onEnterDataListener.OnEnterData(prompt.getText().toString());
                dismiss();
            }
        });

        //-------------------------- Кнопка Отмена -----------------------------
        Button buttonCancel = (Button) findViewById(R.id.cancel_button);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //------------------------ Сообщение пользователю ----------------------
        TextView question = (TextView) findViewById(R.id.question);
        question.setText(message);

        //------------------ Отображение сформированного диалогового окна ------
        show();
    }
}
