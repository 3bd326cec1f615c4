package com.ixtatra.ixtatra;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Глобальные данные пиложения.
 */
class Data {
    interface OnLoadedMeasureSelectListener {
        void OnSelect(Measurement measurement);
    }

    /**
     * Owning application. getCurrentActivity asks it for the activity in front.
     */
    private IxtatraApplication app;

    /**
     * Built with this Data, so the Bluetooth module can call back into it.
     */
    private Bluetooth bluetooth = new Bluetooth(this);
    /**
     * Получение текущего модуля Bluetooth для связи с XP4000.
     * @return Модуль Bluetooth.
     */
    Bluetooth getBluetooth() {
        return bluetooth;
    }

    private Login login;
    /**
     * Получение текущего логина.
     * @return Логин.
     */
    Login getLogin() {
        return login;
    }

    /**
     * The forms set this to true in onPause and to false in onResume.
     */
    private boolean minimized;
    void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }
    boolean isMinimized() {
        return minimized;
    }

    private Settings settings = new Settings();
    private Measurements measurements = new Measurements(this);
    private ArrayList<Calculation> calculations = new ArrayList<>();
    private FormMeasurements.State measurementsState = FormMeasurements.State.MEASURE;
    private Gallery gallery = new Gallery(this);
    private GalleryElement currentElement = null;
    private Gallery.Type galleryType = Gallery.Type.PHOTO_SKETCH;
    private Calculation.Type calculationType = Calculation.Type.PAINTER;

    /**
     * Конструктор.
     * @param app Каким приложением создан.
     */
    Data(IxtatraApplication app) {
        this.app = app;
    }

    /**
     * Вызывается перед запуском первого Activity.
     */
    private boolean initialized = false;
    /**
     * The flag makes repeat calls do nothing, so the login is not recreated and the saved files
     * are not read again. The default measure listener is installed before the saved data is
     * loaded.
     */
    void initialize() {
        if (!initialized) {
            minimized = false;
            initialized = true;

            login = new Login(this, "https://api.example/admin/api/");
            setStandardMeasureListener();
            loadMeasurements();
            loadGallery();
        }
    }

    void setStandardMeasureListener() {
        bluetooth.setOnMeasureListener(standardMeasure);
    }

    /**
     * Инициализировано ли приложение.
     * @return Да или нет.
     */
    boolean isInitialized() {
        return initialized;
    }

    /**
     * Полученеи текущего Activity.
     * @return Текущий Activity или null, если на данным момент его нет.
     */
    AppCompatActivity getCurrentActivity() {
        // A finishing activity is reported as null, so message and alert show nothing on a closing
        // screen.
        AppCompatActivity activity = app.getCurrentActivity();

        if (activity != null && activity.isFinishing())
            activity = null;

        return activity;
    }

    /**
     * Вывод всплывающего сообщения текущему Activity.
     * @param messageID ИД сообщения.
     */
    void message(int messageID) {
        message(getString(messageID));
    }

    /**
     * Вывод всплывающего сообщения текущему Activity.
     * @param message Сообщение.
     */
    void message(String message) {
        AppCompatActivity activity = getCurrentActivity();
        if (activity != null)
            Utility.message(getCurrentActivity(), message);
    }

    /**
     * Сохранение данных в файл.
     * @param filename Имя файла.
     * @param data     Данные.
     */
    void writeFile(String filename, String data) {
        FileUtility.writeFile(filename, data, this);
    }

    /**
     * Чтение данных из файла.
     * @param filename Имя файла.
     * @return Данные или пустая строка, если файл не найден.
     */
    String readFile(String filename) {
        return FileUtility.readFile(filename, this);
    }

    /**
     * Удаление файла.
     * @param filename Имя удаляемого файла.
     * @return Удалось ли удалить файл.
     */
    boolean deleteFile(String filename) {
        return FileUtility.deleteFile(filename, this);
    }

    /**
     * Проверка существования файла.
     * @param filename Имя файла.
     * @return Существует ли файл.
     */
    boolean fileExists(String filename) {
        return FileUtility.fileExists(filename, this);
    }

    /**
     * Показать пользователю вопрос.
     * @param message          Сообщение.
     * @param okListener       Обработчик ответа "Да".
     * @param cancelListener   Обработчик ответа "Нет".
     */
    void question(final String message, final DialogQuestion.OnClickListener okListener, final DialogQuestion.OnClickListener cancelListener) {
        // Dialogs must be built on the UI thread. runOnUiThread lets Bluetooth or network
        // callbacks call this.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up again when the runnable runs, so it can differ from
                // the one the runnable was posted to.
                DialogQuestion dialogQuestion = new DialogQuestion(getCurrentActivity());
                dialogQuestion.showDialog(message, okListener, cancelListener);
            }
        });
    }

    /**
     * Показать всплывающее сообщение пользователю.
     * @param messageID Сообщение или ИД сообщения в ресурсах.
     */
    void alert(int messageID) {
        alert(getString(messageID));
    }

    private void alert(final String message) {
        final AppCompatActivity activity = getCurrentActivity();
        if (activity != null) {
            // This version shows the dialog on the activity captured before posting. It does not
            // look the activity up again.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogAlert dialogAlert = new DialogAlert(activity);
                    dialogAlert.showDialog(message);
                }
            });
        }
    }

    void alert(final String message, final DialogAlert.OnOkListener onOkListener) {
        final AppCompatActivity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the overload above, the activity is fetched again at run time.
                    DialogAlert dialogAlert = new DialogAlert(getCurrentActivity());
                    dialogAlert.showDialog(message, onOkListener);
                }
            });
        }
    }

    /**
     * Вывод запрос ввода данных пользователю.
     * @param message             Сообщение.
     * @param defaultData         Значение по умолчанию.
     * @param onEnterDataListener Обработчик ввода данных.
     */
    void prompt(String message, String defaultData, DialogPrompt.OnEnterDataListener onEnterDataListener) {
        // There is no runOnUiThread here, so the caller must already be on the UI thread.
        DialogPrompt dialogPrompt = new DialogPrompt(getCurrentActivity());
        dialogPrompt.showDialog(message, defaultData, onEnterDataListener);
    }

    /**
     * Вывод запроса ввода числа пользователю.
     * @param message             Сообщение.
     * @param defaultData         Значение по умолчанию.
     * @param onEnterDataListener Обработчик ввода данных.
     */
    void promptDigital(String message, String defaultData, DialogPrompt.OnEnterDataListener onEnterDataListener) {
        // The true flag limits the input to decimal numbers.
        DialogPrompt dialogPrompt = new DialogPrompt(getCurrentActivity(), true);
        dialogPrompt.showDialog(message, defaultData, onEnterDataListener);
    }

    /**
     * Получение строки из ресурсной таблицы.
     * @param resourceID ИД строки.
     * @return Строка.
     */
    @SuppressWarnings("deprecation")
    String getString(int resourceID) {
        // Resource lookups go through the current activity, so they need one to be in front.
        return getCurrentActivity().getResources().getString(resourceID);
    }

    /**
     * Получение целой константы из ресурсной таблицы.
     * @param resourceID ИД константы.
     * @return Целая числовая константа.
     */
    @SuppressWarnings("deprecation")
    int getInteger(int resourceID) {
        return getCurrentActivity().getResources().getInteger(resourceID);
    }

    /**
     * Получение изображения из ресурсной таблицы.
     * @param resourceID ИД изображения.
     * @return Изображение.
     */
    Drawable getDrawable(int resourceID) {
        return Utility.getDrawable(getCurrentActivity(), resourceID);
    }

    /**
     * Получение цвета из ресурсной таблицы.
     * @param resourceID ИД цвета.
     * @return Цвет.
     */
    int getColor(int resourceID) {
        return Utility.getColor(getCurrentActivity(), resourceID);
    }

    /**
     * Получение размера из ресурсной таблицы.
     * @param resourceID ИД размера.
     * @return Размер.
     */
    @SuppressWarnings("deprecation")
    float getDimension(int resourceID) {
        return getCurrentActivity().getResources().getDimension(resourceID);
    }

    /**
     * Завершение получения разрешений на использование Bluetooth и фонарика.
     * @param requestCode  Код запроса.
     * @param grantResults Результат выполнения.
     */
    void completePermission(int requestCode, int[] grantResults) {
        bluetooth.completePermission(requestCode, grantResults);
    }

    /**
     * Поиск адаптера XP4000 и открытие формы Home, если прибор найден.
     * Подсказывает пользователю, если устройство не найдено.
     */
    void connect() {
        // Each call replaces the listener, so only the latest connect attempt reacts to the
        // result.
        bluetooth.setDeviceFoundListener(new Bluetooth.OnDeviceFoundListener() {
            @Override
            public void OnDeviceFound(boolean found) {
                if (found) {
                    // Opens FormConnectHome unless it is already in front. In that case only a
                    // short message is shown; with no activity in front, nothing.
                    if ((getCurrentActivity() != null) && (getCurrentActivity().getClass() != FormConnectHome.class)) {
                        Intent intent = new Intent(getCurrentActivity(), FormConnectHome.class);
                        getCurrentActivity().startActivity(intent);
                    } else {
                        message(getString(R.string.successfully_connected_to_device));
                    }
                } else {
                    alert(getString(R.string.device_not_found));
                }
            }
        });
        // Started only after the listener is set, so the result reaches it.
        bluetooth.start();
    }

    /**
     * Получение настроек программы.
     * @return Настройки программы.
     */
    Settings getSettings() {
        // The file is read only while the settings report they are unread. A missing file gives an
        // empty string, and new JSONObject rejects that with JSONException. The exception is
        // printed and the object is returned as is.
        if (!settings.isRead())
            try {
                settings.loadFromJSON(new JSONObject(readFile("settings.json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return settings;
    }

    /**
     * Сохранение всех настроек программы настроечный файл.
     */
    void saveSettings() {
        writeFile("settings.json", settings.writeToJSON().toString());
    }

    /**
     * Получение списка всех расчётов в программе.
     * @return Список разчётов в программе.
     */
    ArrayList<Calculation> getCalculations() {
        return calculations;
    }

    /**
     * Установка списка всех расчётов в программе (для редактора).
     * @param calculations Список расчётов.
     */
    void setCalculations(ArrayList<Calculation> calculations) {
        // Stores the given list itself, so later edits to it show through getCalculations.
        this.calculations = calculations;
    }

    /**
     * Загрузка из файла и разборка JSON сохранённых измерений.
     */
    void loadMeasurements() {
        measurements.load(readFile("measurements.json"));
    }

    /**
     * Сохранение в файл всех измерений в JSON.
     */
    void saveMeasurements() {
        writeFile("measurements.json", measurements.getSave());
    }

    /**
     * Получение сохранённых измерений.
     * @return Измерения.
     */
    Measurements getMeasurements() {
        return measurements;
    }

    /**
     * Получение всех линейных и угловых измерений.
     * @return Массив линейных и угловых измерений.
     */
    ArrayList<Measurement> getFlatMeasurements() {
        return measurements.getFlatMeasurements();
    }

    /**
     * Получение текущего состояния FormMeasurements.
     * Сохранение местоположения в FormMeasurements при переключении между FormMeasurements, FormCalculations, FormCalculation.
     * @return Текущее состояние.
     */
    FormMeasurements.State getMeasurementsState() {
        return measurementsState;
    }

    /**
     * Установка текущего состояния FormMeasurements.
     * @param measurementsState Новое состояние.
     */
    void setMeasurementsState(FormMeasurements.State measurementsState) {
        this.measurementsState = measurementsState;
    }

    /**
     * Получение текущего расчёта.
     * @return Текущий расчёт.
     */
    Calculation.Type getCalculationType() {
        return calculationType;
    }

    /**
     * Открытие текущего расчёта.
     * @param calculationType Текущий расчёт.
     */
    void setCalculationType(Calculation.Type calculationType) {
        this.calculationType = calculationType;
    }

    /**
     * Открытие FormMeasurements.
     */
    void openMeasurements() {
        Intent intent = new Intent(getCurrentActivity(), FormMeasurements.class);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * Открытие FormCalculations.
     */
    void openCalculations() {
        Intent intent = new Intent(getCurrentActivity(), FormCalculations.class);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * Открытие FormCalculation.
     * @param calculationType Открываемый расчёт.
     */
    void openCalculation(Calculation.Type calculationType) {
        // Set before the form starts, so FormCalculation can read the chosen type.
        this.calculationType = calculationType;
        Intent intent = new Intent(getCurrentActivity(), FormCalculation.class);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * Открытие FormGalleryElement.
     * @param element Элемент галереи.
     */
    void openGalleryElement(GalleryElement element) {
        // Set before the form starts, so FormGalleryElement can fetch it through
        // getCurrentGalleryElement.
        currentElement = element;
        Intent intent = new Intent(getCurrentActivity(), FormGalleryElement.class);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * Открытие FormGallery.
     * @param type Тип галереи.
     */
    void openGallery(Gallery.Type type) {
        // Set before the form starts, so getGalleryType and getGalleryElements use this type.
        galleryType = type;
        Intent intent = new Intent(getCurrentActivity(), FormGallery.class);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * Открытие FormMakePhoto.
     */
    void openMakePhoto() {
        Intent intent = new Intent(getCurrentActivity(), FormMakePhoto.class);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * Открытие FormAcceptPhoto.
     * @param filename Имя файла скриншота.
     */
    void openAcceptPhoto(final String filename) {
        Intent intent = new Intent(getCurrentActivity(), FormAcceptPhoto.class);
        // The key must match the one FormAcceptPhoto reads from its intent.
        intent.putExtra("Filename", filename);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * Получение текущего элемента галереи.
     * @return Текущий элемент галереи.
     */
    GalleryElement getCurrentGalleryElement() {
        return currentElement;
    }

    /**
     * Получение текущего типа галереи.
     * @return Текущий тип галереи.
     */
    Gallery.Type getGalleryType() {
        return galleryType;
    }

    private OnLoadedMeasureSelectListener onLoadedMeasureSelectListener;
    /**
     * Does nothing when no listener is set.
     */
    void selectMeasure(Measurement measurement) {
        if (onLoadedMeasureSelectListener != null)
            onLoadedMeasureSelectListener.OnSelect(measurement);
    }
    void setOnLoadedMeasureSelectListener(OnLoadedMeasureSelectListener onLoadedMeasureSelectListener) {
        this.onLoadedMeasureSelectListener = onLoadedMeasureSelectListener;
    }

    /**
     * Получение всех загруженных галерей.
     * @return Галерея.
     */
    Gallery getGallery() {
        return gallery;
    }

    /**
     * Получение всех элементов текущего типа галереи объединёнными в пары.
     * @return Массив пар элеметов.
     */
    ArrayList<TwoGalleryElements> getGalleryElements() {
        // Pairs consecutive elements of the current type as left and right, in gallery order. For
        // example, 5 matching elements give 3 pairs, and the last pair has only a left element.
        Gallery.Type type = getGalleryType();
        ArrayList<TwoGalleryElements> result = new ArrayList<>();
        TwoGalleryElements tge = null;
        for (GalleryElement ge : gallery)
            if (ge.getType() == type) {
                if (tge == null)
                    tge = new TwoGalleryElements();
                if (tge.getLeft() == null) {
                    tge.setLeft(ge);
                    continue;
                }
                tge.setRight(ge);
                result.add(tge);
                // Reset so the next matching element starts a new pair.
                tge = null;
            }
        // Keeps a trailing half-filled pair when the count is odd.
        if (tge != null)
            result.add(tge);
        return result;
    }

    /**
     * Загрузка из файла JSON посланной галереи.
     */
    void loadGallery() {
        gallery.load(readFile("gallery.json"));
    }

    /**
     * Сохранение в файл JSON галереи.
     */
    void saveGallery() {
        writeFile("gallery.json", gallery.getSave());
    }

    /**
     * Отправка файла error.log на сервер.
     */
    void checkAndSendError() {
        try {
            // An empty log means there is nothing to send. The file is deleted only after the
            // reply "ok", so a failed upload is retried on the next call.
            final String finalMessage = readFile("error.log");
            if (!finalMessage.isEmpty())
                new InternetAccess(getLogin().getErrorURL(finalMessage), this, new InternetAccess.OnUploadCompleteListener() {
                    @Override
                    public void OnUploadComplete(String result) {
                        if (result.equals("ok"))
                            deleteFile("error.log");
                    }
                });
        } catch (Exception e) {
            // Any failure is printed and not passed to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Converts meters to the selected unit. For example, 2.5 m gives 8.2021 ft or 98.42525 in. Any
     * other unit returns the value unchanged.
     */
    double getMeasure(double measure) {
        switch (settings.getUnits()) {
            case FEETS:
                measure *= 3.28084;
                break;
            case INCHES:
                measure *= 39.3701;
                break;
        }
        return measure;
    }
    String getUnit() {
        String unit;
        // Единицы измерения
        switch (settings.getUnits()) {
            case FEETS:
                unit = getString(R.string.feets_short);
                break;
            case INCHES:
                unit = getString(R.string.inches_short);
                break;
            default:
                unit = getString(R.string.unit);
                break;
        }
        return unit;
    }
    /**
     * 2 gives "2.00", which is trimmed to "2" plus the unit. 1234.5 gives "1,234.50" and stays as
     * is. The pattern always yields at least "0.00", so the 3-character tail always exists.
     */
    String measureToDimension(double measure) {
        // Переводим метры в текущие единицы и форматируем
        String dimension = new DecimalFormat("##,##0.00").format(getMeasure(measure));
        // Убираем .00
        String checkDecimal = dimension.substring(dimension.length() - 3);
        // The decimal separator depends on the locale, so both ",00" and ".00" are checked.
        if (checkDecimal.equals(",00") || checkDecimal.equals(".00"))
            dimension = dimension.substring(0, dimension.length() - 3);
        // Возвращаем размерность
        return dimension + getUnit();
    }

    /**
     * Default handler: shows the raw distance and both angles in an alert.
     * setStandardMeasureListener puts it back, and the forms call that in onCreate.
     */
    private Bluetooth.OnMeasureListener standardMeasure = new Bluetooth.OnMeasureListener() {
        @Override
        public void OnMeasure(float meters, float angleX, float angleY) {
            alert("Distance: " + Utility.floatToString3(meters) + "\nAngle X: " + Utility.floatToString(angleX) + "\nAngle Y: " + Utility.floatToString(angleY));
        }
    };
}
