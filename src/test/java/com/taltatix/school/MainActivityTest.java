package com.taltatix.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @ClassRule
    public static final Campus CAMPUS = new Campus();

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("pitagoras", Context.MODE_PRIVATE);
    }

    @Test
    public void pideElPermisoDeNotificacionesYAvisaLaRespuesta() {
        int[] respuestas = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        String[] avisos = {"Notificaciones activadas", "Las notificaciones fueron denegadas"};

        for (int i = 0; i < respuestas.length; i++) {
            MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNotNull(actividad.findViewById(R.id.edtCodigo));

            ShadowActivity.PermissionsRequest pedido =
                    shadowOf(actividad).getLastRequestedPermission();
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, pedido.requestedPermissions[0]);

            actividad.onRequestPermissionsResult(
                    pedido.requestCode, pedido.requestedPermissions, new int[] {respuestas[i]});
            assertEquals(avisos[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void unCodigoValidoActivaLaAppYAbrePrincipal() throws Exception {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button btnActivar = actividad.findViewById(R.id.btnActivar);

        ((EditText) actividad.findViewById(R.id.edtCodigo)).setText("  pita2026 ");
        btnActivar.performClick();

        assertEquals(View.VISIBLE, actividad.findViewById(R.id.progressBar).getVisibility());
        assertFalse(btnActivar.isEnabled());

        Campus.esperar(actividad::isFinishing);
        assertEquals("Aplicación activada correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("app_activada", false));
        assertEquals(PrincipalActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unCodigoIncorrectoNoActiva() throws Exception {
        MainActivity actividad = Campus.activar("NOEXISTE");

        assertEquals("Código incorrecto", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("app_activada"));
        assertFalse(actividad.isFinishing());
    }

    @Test
    public void yaActivadaVaDirectoAPrincipal() {
        prefs().edit().putBoolean("app_activada", true).commit();

        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(actividad.isFinishing());
        assertNull(actividad.findViewById(R.id.edtCodigo));
    }

    @Test
    public void guardaElTokenDelDispositivo() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Campus.esperar(() -> token.equals(prefs().getString("token_fcm", null)));
    }
}
