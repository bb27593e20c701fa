/*
 * Gates the app behind a one-time activation code. Each launch may ask for the notification
 * permission, requests the Firebase Cloud Messaging token and stores it under "token_fcm" in the
 * "pitagoras" preferences, then checks the "app_activada" flag there. If the flag is set it goes
 * straight to PrincipalActivity; otherwise it shows the code form. Submitting the form sends the
 * code to the server on a background thread, and a response whose "success" is true sets the flag
 * and opens PrincipalActivity, so later launches skip the form. The stored token is what
 * NotificacionesActivity later sends to identify the device.
 */
package com.taltatix.school;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private EditText edtCodigo;
    private Button btnActivar;
    private ProgressBar progressBar;

    /**
     * Registered as a field initializer because the Activity Result API only accepts registration
     * before the activity reaches STARTED; registering later, for example inside a click handler,
     * throws. The callback only shows a toast, so a denial does not stop activation or anything
     * else on the screen.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            Toast.makeText(
                                    this,
                                    "Notificaciones activadas",
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            Toast.makeText(
                                    this,
                                    "Las notificaciones fueron denegadas",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        solicitarPermisoNotificaciones();

        // The token arrives asynchronously, so this write can land after abrirPrincipal has
        // already run, and a reader of "token_fcm" may find nothing stored on a first launch. The
        // token is requested again on every onCreate, and only a successful result overwrites the
        // stored value.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(tarea -> {
                    if (tarea.isSuccessful()) {
                        String token = tarea.getResult();

                        SharedPreferences prefs =
                                getSharedPreferences("pitagoras", MODE_PRIVATE);

                        prefs.edit()
                                .putString("token_fcm", token)
                                .apply();
                    }
                });

        SharedPreferences prefs = getSharedPreferences("pitagoras", MODE_PRIVATE);
        boolean activo = prefs.getBoolean("app_activada", false);

        // Returning before setContentView means an activated install never inflates the form, so
        // edtCodigo, btnActivar and progressBar stay null on this path; code added after this
        // branch must not touch them.
        if (activo) {
            abrirPrincipal();
            return;
        }

        setContentView(R.layout.activity_main);

        edtCodigo = findViewById(R.id.edtCodigo);
        btnActivar = findViewById(R.id.btnActivar);
        progressBar = findViewById(R.id.progressBar);

        btnActivar.setOnClickListener(v -> validarCodigo());
    }

    private void solicitarPermisoNotificaciones() {

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions allow notifications without asking, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {

                requestPermissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS
                );
            }
        }
    }

    private void validarCodigo() {

        String codigo = edtCodigo.getText().toString().trim().toUpperCase();

        if (codigo.isEmpty()) {
            Toast.makeText(this, "Ingrese el código", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button blocks double submission while the request is in flight; both the
        // success and the error path below re-enable it on the UI thread.
        progressBar.setVisibility(View.VISIBLE);
        btnActivar.setEnabled(false);

        new Thread(() -> {

            HttpURLConnection conn = null;

            try {
                // URLEncoder percent-escapes the code, so an input such as "A&B" arrives as one
                // value instead of adding a second query parameter.
                URL url = new URL(
                        "https://campus-app.example/api/validar_codigo_maestro.php?codigo="
                                + URLEncoder.encode(codigo, "UTF-8")
                );

                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");

                // There is no status check here: for HTTP status 400 and above getInputStream
                // throws an IOException, which lands in the outer catch and is shown as "Error: "
                // plus its message.
                BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(conn.getInputStream())
                        );

                StringBuilder result = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                reader.close();

                // A body that is not a JSON object throws here, on the background thread, so it is
                // reported by the outer catch as "Error: ..." rather than as "Error procesando
                // respuesta".
                JSONObject obj = new JSONObject(result.toString());

                runOnUiThread(() -> {

                    progressBar.setVisibility(View.GONE);
                    btnActivar.setEnabled(true);

                    try {

                        if (obj.getBoolean("success")) {

                            SharedPreferences prefs =
                                    getSharedPreferences("pitagoras", MODE_PRIVATE);

                            // apply() writes to disk asynchronously but updates the in-memory
                            // preferences at once, so the next onCreate sees the flag even if the
                            // disk write is still pending.
                            prefs.edit()
                                    .putBoolean("app_activada", true)
                                    .apply();

                            Toast.makeText(
                                    this,
                                    "Aplicación activada correctamente",
                                    Toast.LENGTH_LONG
                            ).show();

                            abrirPrincipal();

                        } else {

                            Toast.makeText(
                                    this,
                                    "Código incorrecto",
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    } catch (Exception errorRespuesta) {

                        Toast.makeText(
                                this,
                                "Error procesando respuesta",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });

            } catch (Exception errorConexion) {

                runOnUiThread(() -> {

                    progressBar.setVisibility(View.GONE);
                    btnActivar.setEnabled(true);

                    Toast.makeText(
                            this,
                            "Error: " + errorConexion.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });

            } finally {

                // Runs on every path, so a failed read or an error status also releases the
                // connection and the stream the reader holds.
                if (conn != null) {
                    conn.disconnect();
                }
            }

        }).start();
    }

    /**
     * finish() removes this activity from the back stack, so pressing back in PrincipalActivity
     * leaves the app instead of returning to the code form.
     */
    private void abrirPrincipal() {
        Intent intent = new Intent(this, PrincipalActivity.class);
        startActivity(intent);
        finish();
    }
}
