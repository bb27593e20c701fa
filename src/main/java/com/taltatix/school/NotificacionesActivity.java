/*
 * Lists the device's notifications as cards built in code. It reads the FCM token that
 * MainActivity stored under "token_fcm" and, if none is there, stops with a toast. Otherwise it
 * starts three independent background POST requests that each send only the URL-encoded token: one
 * marks notifications as read, one fetches the list, one fetches the unread count. Only the list
 * request changes the screen, passing its "notificaciones" array to the UI thread, where each
 * element becomes a card; the other two only log their failures. The threads are not ordered, so
 * the server may handle the list request before or after the mark-as-read request.
 */
package com.taltatix.school;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificacionesActivity extends AppCompatActivity {

    /**
     * All three endpoints take a form-encoded body with a single "token_fcm" field and answer with
     * a JSON object whose boolean "success" decides the outcome, with an optional "mensaje" on
     * failure.
     */
    private static final String URL_API =
            "https://campus-app.example/asistencias/api/obtener_notificaciones.php";

    private static final String URL_API_MARCAR_LEIDAS =
            "https://campus-app.example/asistencias/api/marcar_notificaciones_leidas.php";

    private static final String URL_API_NO_LEIDAS =
            "https://campus-app.example/asistencias/api/obtener_no_leidas.php";

    /**
     * Holds one card per notification; mostrarNotificaciones clears and refills it on each load.
     */
    private LinearLayout contenedorNotificaciones;
    private ProgressBar progressBar;
    private TextView txtSinNotificaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notificaciones);

        contenedorNotificaciones = findViewById(R.id.contenedorNotificaciones);
        progressBar = findViewById(R.id.progressBar);
        txtSinNotificaciones = findViewById(R.id.txtSinNotificaciones);

        cargarNotificaciones();
    }

    private void cargarNotificaciones() {

        progressBar.setVisibility(View.VISIBLE);
        // Hides the empty-state text so a "no notifications" message from a previous state is not
        // shown under the spinner while loading.
        txtSinNotificaciones.setVisibility(View.GONE);

        SharedPreferences prefs =
                getSharedPreferences("pitagoras", MODE_PRIVATE);

        // The "" default plus the trim check below treat a missing, empty or whitespace-only token
        // the same way, for example when MainActivity's asynchronous token request has not yet
        // stored a value.
        String token = prefs.getString("token_fcm", "");

        if (token == null || token.trim().isEmpty()) {
            progressBar.setVisibility(View.GONE);

            Toast.makeText(
                    this,
                    "No se encontró el token FCM del dispositivo.",
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Nothing from this request reaches the UI; it runs on its own thread and its failures are
        // only logged.
        marcarNotificacionesComoLeidas(token);

        new Thread(() -> {

            HttpURLConnection conn = null;

            try {

                URL url = new URL(URL_API);

                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Both limits are 15 seconds, so an unreachable or stalled server ends in a
                // SocketTimeoutException caught below, which hides the spinner and shows a toast.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                conn.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8"
                );

                conn.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                // Encoding the token keeps any "&", "=" or "+" in it from breaking the
                // single-field form syntax.
                String datos =
                        "token_fcm=" +
                                URLEncoder.encode(token, "UTF-8");

                OutputStream output =
                        conn.getOutputStream();

                output.write(
                        datos.getBytes("UTF-8")
                );

                output.flush();
                // Closing the output stream ends the request body; getResponseCode then blocks
                // until the status line arrives.
                output.close();

                int codigoHTTP = conn.getResponseCode();

                InputStreamReader inputStreamReader;

                // getInputStream throws for status 400 and above, so non-2xx responses are read
                // from getErrorStream instead, letting the server's error body reach the message
                // shown to the user.
                if (codigoHTTP >= 200 && codigoHTTP < 300) {

                    inputStreamReader =
                            new InputStreamReader(
                                    conn.getInputStream(),
                                    "UTF-8"
                            );

                } else {

                    // getErrorStream returns null when the server sent no error body, so this
                    // branch gives a message with the status alone.
                    if (conn.getErrorStream() == null) {
                        throw new Exception(
                                "El servidor respondió HTTP " +
                                        codigoHTTP +
                                        " sin contenido de error."
                        );
                    }

                    inputStreamReader =
                            new InputStreamReader(
                                    conn.getErrorStream(),
                                    "UTF-8"
                            );
                }

                BufferedReader reader =
                        new BufferedReader(inputStreamReader);

                StringBuilder respuesta =
                        new StringBuilder();

                String linea;

                while ((linea = reader.readLine()) != null) {
                    respuesta.append(linea);
                }

                reader.close();

                String respuestaTexto =
                        respuesta.toString().trim();

                // Checked only after reading so the exception carries the body: a 500 with body
                // "fallo" produces the message "HTTP 500", a blank line, then "fallo".
                if (codigoHTTP < 200 || codigoHTTP >= 300) {

                    throw new Exception(
                            "HTTP " +
                                    codigoHTTP +
                                    "\n\n" +
                                    respuestaTexto
                    );
                }

                // A 2xx body that is empty after trimming, such as one holding only whitespace, is
                // rejected here with a clearer message than the JSON parser would give.
                if (respuestaTexto.isEmpty()) {
                    throw new Exception(
                            "La API devolvió una respuesta vacía."
                    );
                }

                JSONObject obj;

                // The rethrow keeps the parser error as the cause but puts the raw body in the
                // message, so a non-JSON reply such as an HTML page is visible in the toast.
                try {
                    obj = new JSONObject(respuestaTexto);

                } catch (Exception errorJson) {

                    throw new Exception(
                            "Respuesta de API no válida.\n\n" +
                                    respuestaTexto,
                            errorJson
                    );
                }

                // optBoolean with a false default treats a missing or non-boolean "success" as
                // failure, so only an explicit true goes on to the list.
                boolean success =
                        obj.optBoolean("success", false);

                if (!success) {

                    String mensaje =
                            obj.optString(
                                    "mensaje",
                                    "La API indicó un error."
                            );

                    throw new Exception(mensaje);
                }

                // A missing or non-array "notificaciones" becomes an empty array, which shows the
                // empty-state text instead of an error.
                JSONArray lista =
                        obj.optJSONArray("notificaciones");

                if (lista == null) {
                    lista = new JSONArray();
                }

                // Copied because lista is reassigned above and a lambda may only capture an
                // effectively final variable.
                JSONArray listaFinal = lista;

                runOnUiThread(() -> {

                    progressBar.setVisibility(View.GONE);

                    mostrarNotificaciones(listaFinal);
                });

            } catch (Exception errorConexion) {

                errorConexion.printStackTrace();

                // Gives messages such as "ERROR SocketTimeoutException:" followed by the text, so
                // the type shows even when the message is vague; the exceptions thrown above by
                // this method appear as "ERROR Exception". A null or blank message becomes "Sin
                // mensaje adicional.".
                String clase =
                        errorConexion.getClass().getSimpleName();

                String mensaje =
                        errorConexion.getMessage();

                if (mensaje == null ||
                        mensaje.trim().isEmpty()) {

                    mensaje =
                            "Sin mensaje adicional.";
                }

                String errorFinal =
                        "ERROR " +
                                clase +
                                ":\n\n" +
                                mensaje;

                runOnUiThread(() -> {

                    progressBar.setVisibility(View.GONE);

                    Toast.makeText(
                            this,
                            errorFinal,
                            Toast.LENGTH_LONG
                    ).show();
                });

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        }).start();

        // Launched right after the list thread without waiting for it; none of the three threads
        // wait on each other.
        cargarContadorNoLeidas(token);
    }

    /**
     * Uses the same request shape as the list fetch against the unread-count endpoint. Unlike it,
     * an empty body is not checked separately and instead fails in the JSONObject constructor, and
     * every failure is only logged, never shown.
     */
    private void cargarContadorNoLeidas(String token) {

        new Thread(() -> {

            HttpURLConnection conn = null;

            try {

                URL url =
                        new URL(URL_API_NO_LEIDAS);

                conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                conn.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8"
                );

                conn.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                String datos =
                        "token_fcm=" +
                                URLEncoder.encode(token, "UTF-8");

                OutputStream output =
                        conn.getOutputStream();

                output.write(
                        datos.getBytes("UTF-8")
                );

                output.flush();
                output.close();

                int codigoHTTP =
                        conn.getResponseCode();

                InputStreamReader inputStreamReader;

                if (codigoHTTP >= 200 && codigoHTTP < 300) {

                    inputStreamReader =
                            new InputStreamReader(
                                    conn.getInputStream(),
                                    "UTF-8"
                            );

                } else {

                    if (conn.getErrorStream() == null) {
                        throw new Exception(
                                "HTTP " + codigoHTTP
                        );
                    }

                    inputStreamReader =
                            new InputStreamReader(
                                    conn.getErrorStream(),
                                    "UTF-8"
                            );
                }

                BufferedReader reader =
                        new BufferedReader(inputStreamReader);

                StringBuilder respuesta =
                        new StringBuilder();

                String linea;

                while ((linea = reader.readLine()) != null) {
                    respuesta.append(linea);
                }

                reader.close();

                String respuestaTexto =
                        respuesta.toString().trim();

                if (codigoHTTP < 200 || codigoHTTP >= 300) {

                    throw new Exception(
                            "HTTP " +
                                    codigoHTTP +
                                    "\n\n" +
                                    respuestaTexto
                    );
                }

                JSONObject obj =
                        new JSONObject(respuestaTexto);

                boolean success =
                        obj.optBoolean("success", false);

                if (!success) {

                    throw new Exception(
                            obj.optString(
                                    "mensaje",
                                    "Error obteniendo contador."
                            )
                    );
                }

                // El contador se lee pero no se muestra en esta pantalla
                obj.optInt("no_leidas", 0);

            } catch (Exception error) {

                error.printStackTrace();

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        }).start();
    }

    /**
     * Sends the token to the mark-as-read endpoint. The outcome is judged only by the body's
     * "success" field, not by the status code, and neither success nor failure is reported to the
     * user.
     */
    private void marcarNotificacionesComoLeidas(String token) {

        new Thread(() -> {

            HttpURLConnection conn = null;

            try {

                URL url =
                        new URL(URL_API_MARCAR_LEIDAS);

                conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                conn.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8"
                );

                conn.setRequestProperty(
                        "Accept",
                        "application/json"
                );

                String datos =
                        "token_fcm=" +
                                URLEncoder.encode(token, "UTF-8");

                OutputStream output =
                        conn.getOutputStream();

                output.write(
                        datos.getBytes("UTF-8")
                );

                output.flush();
                output.close();

                int codigoHTTP =
                        conn.getResponseCode();

                InputStreamReader inputStreamReader;

                if (codigoHTTP >= 200 && codigoHTTP < 300) {

                    inputStreamReader =
                            new InputStreamReader(
                                    conn.getInputStream(),
                                    "UTF-8"
                            );

                } else {

                    if (conn.getErrorStream() == null) {
                        throw new Exception(
                                "HTTP " + codigoHTTP
                        );
                    }

                    inputStreamReader =
                            new InputStreamReader(
                                    conn.getErrorStream(),
                                    "UTF-8"
                            );
                }

                BufferedReader reader =
                        new BufferedReader(inputStreamReader);

                StringBuilder respuesta =
                        new StringBuilder();

                String linea;

                while ((linea = reader.readLine()) != null) {
                    respuesta.append(linea);
                }

                reader.close();

                String respuestaTexto =
                        respuesta.toString().trim();

                if (respuestaTexto.isEmpty()) {
                    throw new Exception(
                            "La API de lectura devolvió una respuesta vacía."
                    );
                }

                JSONObject obj =
                        new JSONObject(respuestaTexto);

                boolean success =
                        obj.optBoolean("success", false);

                if (!success) {
                    throw new Exception(
                            obj.optString(
                                    "mensaje",
                                    "No se pudieron marcar las notificaciones."
                            )
                    );
                }

            } catch (Exception error) {

                error.printStackTrace();

            } finally {

                if (conn != null) {
                    conn.disconnect();
                }
            }

        }).start();
    }

    /**
     * Runs on the UI thread. Clearing first makes each load replace the cards rather than append
     * to them. An empty array shows the empty-state text; otherwise every element becomes a card,
     * and an element that is not a JSON object is skipped with a logged stack trace while the rest
     * still render.
     */
    private void mostrarNotificaciones(
            JSONArray lista
    ) {

        contenedorNotificaciones.removeAllViews();

        if (lista.length() == 0) {

            txtSinNotificaciones
                    .setVisibility(View.VISIBLE);

            return;
        }

        txtSinNotificaciones
                .setVisibility(View.GONE);

        for (int i = 0; i < lista.length(); i++) {

            try {

                JSONObject item =
                        lista.getJSONObject(i);

                agregarTarjeta(item);

            } catch (Exception error) {

                error.printStackTrace();
            }
        }
    }

    /**
     * Builds one card, a MaterialCardView wrapping a vertical LinearLayout with the title,
     * message, date and destination lines in that order, and appends it to the list. A missing
     * "titulo" falls back to a fixed academy name and the other fields to "", so a card always has
     * all four lines even if some are empty.
     */
    private void agregarTarjeta(
            JSONObject item
    ) throws Exception {

        String titulo =
                item.optString(
                        "titulo",
                        "ACADEMIA EJEMPLO"
                );

        String mensaje =
                item.optString(
                        "mensaje",
                        ""
                );

        String fecha =
                item.optString(
                        "fecha_creacion",
                        ""
                );

        String tipo =
                item.optString(
                        "tipo_destino",
                        ""
                );

        MaterialCardView tarjeta =
                new MaterialCardView(this);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        // Only a bottom margin is set, which spaces consecutive cards apart; like the padding,
        // radius and elevation values below, it is in raw pixels, not dp, while the setTextSize
        // values are in sp.
        params.setMargins(
                0,
                0,
                0,
                16
        );

        tarjeta.setLayoutParams(params);

        tarjeta.setRadius(18);

        tarjeta.setCardElevation(2);

        tarjeta.setStrokeWidth(1);

        tarjeta.setStrokeColor(
                Color.parseColor("#E7DCE1")
        );

        LinearLayout contenido =
                new LinearLayout(this);

        contenido.setOrientation(
                LinearLayout.VERTICAL
        );

        contenido.setPadding(
                18,
                18,
                18,
                18
        );

        TextView txtTitulo =
                new TextView(this);

        txtTitulo.setText(
                "📢  " + titulo
        );

        txtTitulo.setTextSize(17);

        txtTitulo.setTextColor(
                Color.parseColor("#7A1638")
        );

        txtTitulo.setTypeface(
                null,
                Typeface.BOLD
        );

        contenido.addView(txtTitulo);

        TextView txtMensaje =
                new TextView(this);

        txtMensaje.setText(mensaje);

        txtMensaje.setTextSize(14);

        txtMensaje.setTextColor(
                Color.parseColor("#444044")
        );

        txtMensaje.setPadding(
                0,
                10,
                0,
                10
        );

        contenido.addView(txtMensaje);

        TextView txtFecha =
                new TextView(this);

        txtFecha.setText(
                "📅 " + fecha
        );

        txtFecha.setTextSize(12);

        txtFecha.setTextColor(
                Color.parseColor("#8A8286")
        );

        contenido.addView(txtFecha);

        TextView txtDestino =
                new TextView(this);

        // tipo always holds a string here because optString returned "" when "tipo_destino" was
        // missing, so the equals calls in obtenerTextoDestino never see null.
        String destino =
                obtenerTextoDestino(
                        item,
                        tipo
                );

        txtDestino.setText(destino);

        txtDestino.setTextSize(11);

        txtDestino.setTextColor(
                Color.parseColor("#7A1638")
        );

        txtDestino.setPadding(
                0,
                8,
                0,
                0
        );

        contenido.addView(txtDestino);

        tarjeta.addView(contenido);

        contenedorNotificaciones.addView(
                tarjeta
        );
    }

    private String obtenerTextoDestino(
            JSONObject item,
            String tipo
    ) {

        try {

            if (tipo.equals("TODOS")) {

                return "👥 Para todos";

            } else if (tipo.equals("ALUMNO")) {

                return "👤 Notificación personal";

            } else if (tipo.equals("GRUPO")) {

                String nivel =
                        item.optString("nivel", "");

                String grado =
                        item.optString("grado", "");

                String seccion =
                        item.optString("seccion", "");

                // Level "Inicial" omits the section: nivel "Inicial" with grado "4" gives "🎓
                // Inicial · 4", while nivel "Primaria", grado "3", seccion "B" gives "🎓 Primaria ·
                // 3 · Sección B".
                if (nivel.equals("Inicial")) {

                    return "🎓 " +
                            nivel +
                            " · " +
                            grado;

                }

                return "🎓 " +
                        nivel +
                        " · " +
                        grado +
                        " · Sección " +
                        seccion;
            }

        } catch (Exception error) {

            error.printStackTrace();
        }

        return "";
    }
}
