package com.taltatix.school;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the campus stand-in in stubs/ around a test class (as its @ClassRule), and waits for the
 * app's requests.
 */
final class Campus extends ExternalResource {

    private Process proceso;

    @Override
    protected void before() throws Exception {
        proceso = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/campus/ServidorCampus.java"
        ).redirectErrorStream(true).redirectOutput(new File("target/campus.log")).start();

        for (int intento = 0; intento < 300; intento++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException todaviaNo) {
                assertTrue("the campus stand-in stopped", proceso.isAlive());
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the campus stand-in did not start");
    }

    @Override
    protected void after() {
        proceso.destroy();
        try {
            proceso.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The stand-in's unread count for a token, asked as the app asks it. */
    static int noLeidas(String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                "https://campus-app.example/asistencias/api/obtener_no_leidas.php").openConnection();
        conn.setDoOutput(true);
        try (OutputStream salida = conn.getOutputStream()) {
            salida.write(("token_fcm=" + token).getBytes(StandardCharsets.UTF_8));
        }
        String respuesta = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(respuesta).getInt("no_leidas");
    }

    /** Stores a device token where MainActivity keeps it. */
    static void guardarToken(String token) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("pitagoras", Context.MODE_PRIVATE)
                .edit().putString("token_fcm", token).commit();
    }

    /** Launches MainActivity, sends a code with its form and waits until the answer is in. */
    static MainActivity activar(String codigo) throws InterruptedException {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button btnActivar = actividad.findViewById(R.id.btnActivar);
        ((EditText) actividad.findViewById(R.id.edtCodigo)).setText(codigo);
        btnActivar.performClick();
        esperar(btnActivar::isEnabled);
        return actividad;
    }

    /** Lets the main looper run what the app's threads post, until the condition holds. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int intento = 0; intento < 300; intento++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app did not get there in 15 s");
    }
}
