package app.alarm;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsarix.toolkit.fake.pro.mock.MockLocations;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ads.AppExecutors;
import app.favorites.LatLngZoomEvent;
import app.favorites.MapLocationFragment;
import app.ui.ViewUtils;

import org.greenrobot.eventbus.EventBus;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Сервис универсального поиска координат пользователя.
 * <p>
 * Выполняет геокодинг адреса в фоновом потоке (через {@link AppExecutors})
 * и возвращает результат через {@link LocationCallback}.
 * При наличии корректной строки формата "адрес, lat|lng" — использует
 * эти координаты напрямую без запроса к серверу.
 */
public abstract class LocationSearch {

    /**
     * Если строка вида «Part, Part» (одинаковые части через запятую) — возвращает
     * одну часть.
     *
     * @param address исходная строка адреса
     * @return очищенный адрес
     */
    public static String normalizeQuery(String address) {
        // Only exactly two comma parts that are equal after trimming collapse, for example "Paris,
        // Paris" gives "Paris". "A, A, A" and "Paris," stay unchanged, because split drops
        // trailing empty parts. The returned part is not trimmed.
        String[] parts = address.split(",");
        return parts.length == 2 && parts[0].trim().equals(parts[1].trim())
                ? parts[0]
                : address;
    }

    /**
     * Закрывает диалог и, если поиск не был отменён, передаёт координаты
     * слушателю и рассылает {@link LatLngZoomEvent}; иначе показывает {@link Toast}.
     */
    private static void notifyResult(
            MaterialDialog progressDialog,
            AtomicBoolean wasCancelled,
            Context context,
            GoogleMap googleMap,
            LocationCallback listener,
            double latitude,
            double longitude) {
        // Dismiss failures are swallowed so the result is still delivered.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        try {
            if (!wasCancelled.get()) {
                // Zoom is at least 13, for example a camera at 10 yields 13 and one at 15 stays
                // 15.
                float zoom =
                        googleMap.getCameraPosition().zoom < 13
                                ? 13
                                : googleMap.getCameraPosition().zoom;
                // The listener is optional. The zoom event is posted whether or not a listener is
                // set.
                if (listener != null)
                    listener.onLocationFound(latitude, longitude);
                EventBus.getDefault().post(new LatLngZoomEvent(new LatLng(latitude, longitude), zoom));
                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        try {
            Toast.makeText(context, context.getString(R.string.no_results_found_for_search), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Геокодинг
    // ------------------------------------------------------------------

    private static void geocodeAddress(
            final String address,
            final Context context,
            final MaterialDialog dialog,
            final GoogleMap map,
            final LocationCallback listener) {
        // Runs on a background thread and always ends with exactly one post to the main thread.
        List<Address> addresses = null;
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        String query = address;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        boolean useServer = true;

        try {
            // For "Name, 55.7|37.6" only the second comma part is read, and later parts are
            // ignored. addresses is set only after both numbers parse; any parse error falls through
            // to the name search.
            if (query.contains("|")) {
                String[] parts = query.split(",");
                if (parts.length > 1) {
                    String[] latLng = parts[1].split("\\|");
                    if (latLng.length == 2) {
                        Address parsed = new Address(Locale.getDefault());
                        parsed.setLatitude(Double.parseDouble(latLng[0].trim()));
                        parsed.setLongitude(Double.parseDouble(latLng[1].trim()));
                        addresses = new ArrayList<>();
                        addresses.add(parsed);
                        useServer = false;
                    }
                }
            }
        } catch (Exception ignored) {
            // некорректные координаты — ищем по адресу
        }

        if (useServer) {
            try {
                // The normalized text is also what goes into the server URL below.
                query = normalizeQuery(query);
                addresses = geocoder.getFromLocationName(query, 1);
            } catch (Exception ignored) {
                // геокодер недоступен — остаётся запрос к серверу
            }
        }

        // A non-success HTTP status marks the search cancelled, so the no-result toast is shown.
        double latitude = 0, longitude = 0;
        try {
            if (addresses != null && !addresses.isEmpty()) {

                Address location = addresses.get(0);
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                URL url = new URL(AppSettings.buildUrl(query));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                // Each timeout is 20 seconds, so a stalled request can take up to about 40
                // seconds.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.connect();

                // Both 200 and 201 count as success.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED || (connection.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                    try {
                        String response = ViewUtils.readStreamToString(connection.getInputStream());
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        GeocodeResult result = gson.fromJson(response, GeocodeResult[].class)[0];
                        // первый элемент ответа сервера — найденное место
                        latitude = result.getLatitude();
                        longitude = result.getLongitude();
                    } finally {
                        // Runs on every path, including a parse failure, so the connection is
                        // released.
                        try {
                            connection.getInputStream().close();
                        } catch (Exception ignored) {
                        }
                        connection.disconnect();
                    }
                } else {
                    latitude = 0;
                    longitude = 0;
                    cancelled.set(true);
                    connection.disconnect();
                }
            }
        } catch (Exception e) {
            // Any failure here marks the search cancelled, and the user sees a toast instead of a
            // callback.
            cancelled.set(true);
        }
        // лямбде нужны effectively final копии
        final double finalLatitude = latitude;
        final double finalLongitude = longitude;

        AppExecutors.runOnMain(
                () ->
                        notifyResult(
                                dialog, cancelled, context, map, listener, finalLatitude, finalLongitude));
    }

    // ------------------------------------------------------------------
    // Публичный API
    // ------------------------------------------------------------------

    /**
     * Выполняет поиск координат для указанного адреса.
     * <p>
     * Если mock-режим активен, поиск блокируется и показывается {@link Toast}.
     * Во всех остальных случаях показывается диалог прогресса
     * и запускается геокодинг в фоновом потоке.
     *
     * @param addr         строка адреса или формата {@code "Название, lat|lng"}
     * @param context      контекст для создания диалога и тостов
     * @param mapFragment  {@link MapLocationFragment} (в данный момент не используется
     *                     напрямую, камера переводится через {@link LatLngZoomEvent})
     * @param googleMap    текущий {@link GoogleMap}
     * @param listener     {@link LocationCallback} для получения результата (может быть null)
     */
    public static void search(
            String addr, Context context, GoogleMap googleMap, MapLocationFragment mapFragment, LocationCallback listener) {
        // With mocking active no dialog is shown and no search runs.
        if (MockLocations.getInstance().isMocked()) {
            Toast.makeText(
                            context, context.getString(R.string.search_in_routing_mode_error), Toast.LENGTH_SHORT)
                    .show();
        } else {
            MaterialDialog dialog = null;
            try {
                // If the dialog cannot be built, the search still runs with a null dialog, which
                // notifyResult tolerates.
                dialog =
                        new MaterialDialog.Builder(context)
                                .content(R.string.please_wait)
                                .cancelable(false)
                                .positiveColorRes(R.color.positive_text_color)
                                .neutralColorRes(R.color.neutral_text_color)
                                .negativeColorRes(R.color.negative_text_color)
                                .backgroundColorRes(R.color.transparent)
                                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEGATIVE)
                                .btnSelector(R.drawable.md_button_selector_negative, DialogAction.NEUTRAL)
                                .btnSelector(R.drawable.md_button_selector_positive, DialogAction.POSITIVE)
                                .widgetColorRes(R.color.green)
                                .progress(true, 0)
                                .show();
                MapUtils.applyDialogTextSizes(dialog, context);

            } catch (Exception ignored) {
            }

            startSearch(addr, context, googleMap, dialog, listener);
        }
    }

    private static void startSearch(
            String address,
            Context context,
            GoogleMap map,
            MaterialDialog progress,
            LocationCallback listener) {
        AppExecutors.runInBackground(
                () -> geocodeAddress(address, context, progress, map, listener));
    }

    /**
     * Callback для получения географических координат после успешного поиска.
     */
    public interface LocationCallback {
        /**
         * Вызывается после получения координат из поисковой строки.
         *
         * @param latitude  широта найденного места
         * @param longitude долгота найденного места
         */
        void onLocationFound(double latitude, double longitude);
    }
}
