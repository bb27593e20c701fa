package com.taltatix.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Error paths: no server at all, or a server on the campus address with one reply that the campus
 * stand-in never gives. Conscrypt is off so that the JDK's HTTPS server can run in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RespuestasDelServidorTest {

    private HttpsServer servidor;

    @After
    public void detener() {
        if (servidor != null) {
            servidor.stop(0);
        }
    }

    private void responderSiempre(int estado, String cuerpo) throws Exception {
        if (servidor != null) {
            servidor.stop(0);
        }
        char[] clave = "campus".toCharArray();
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream entrada = new FileInputStream("target/campus.p12")) {
            llaves.load(entrada, clave);
        }
        KeyManagerFactory gestor =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestor.init(llaves, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(gestor.getKeyManagers(), null, null);

        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", intercambio -> {
            byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(estado, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(bytes);
            }
        });
        servidor.start();
    }

    private static NotificacionesActivity abrirListaConToken() {
        Campus.guardarToken("token-de-prueba");
        return Robolectric.buildActivity(NotificacionesActivity.class).setup().get();
    }

    private static String toastDeLaLista() throws Exception {
        NotificacionesActivity actividad = abrirListaConToken();
        Campus.esperar(() ->
                actividad.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sinCodigoNiTokenNoSePideNada() {
        NotificacionesActivity lista =
                Robolectric.buildActivity(NotificacionesActivity.class).setup().get();

        assertEquals("No se encontró el token FCM del dispositivo.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, lista.findViewById(R.id.progressBar).getVisibility());

        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) inicio.findViewById(R.id.edtCodigo)).setText("   ");
        inicio.findViewById(R.id.btnActivar).performClick();

        assertEquals("Ingrese el código", ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, inicio.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void servidorInalcanzable() throws Exception {
        Campus.activar("PITA2026");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

        assertTrue(toastDeLaLista().startsWith("ERROR ConnectException:\n\n"));
    }

    @Test
    public void activacionSinSuccessBooleano() throws Exception {
        responderSiempre(200, "{\"estado\": \"ok\"}");

        Campus.activar("PITA2026");

        assertEquals("Error procesando respuesta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listaConRespuestaDeError() throws Exception {
        String[][] casos = {
                {"500", "fallo interno", "ERROR Exception:\n\nHTTP 500\n\nfallo interno"},
                {"200", "", "ERROR Exception:\n\nLa API devolvió una respuesta vacía."},
                {"200", "<html>", "ERROR Exception:\n\nRespuesta de API no válida.\n\n<html>"},
                {"200", "{\"success\": false, \"mensaje\": \"Token desconocido\"}",
                        "ERROR Exception:\n\nToken desconocido"},
        };
        for (String[] caso : casos) {
            responderSiempre(Integer.parseInt(caso[0]), caso[1]);

            assertEquals(caso[2], toastDeLaLista());
        }
    }

    @Test
    public void listaVaciaMuestraElAviso() throws Exception {
        responderSiempre(200, "{\"success\": true, \"notificaciones\": []}");

        NotificacionesActivity actividad = abrirListaConToken();
        View aviso = actividad.findViewById(R.id.txtSinNotificaciones);

        Campus.esperar(() -> aviso.getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearLayout) actividad.findViewById(R.id.contenedorNotificaciones))
                .getChildCount());
    }
}
