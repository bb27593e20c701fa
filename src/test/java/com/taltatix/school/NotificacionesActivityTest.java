package com.taltatix.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import java.util.UUID;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificacionesActivityTest {

    @ClassRule
    public static final Campus CAMPUS = new Campus();

    @Test
    public void principalAbreLasNotificaciones() {
        PrincipalActivity actividad = Robolectric.buildActivity(PrincipalActivity.class).setup().get();

        actividad.findViewById(R.id.btnNotificaciones).performClick();

        assertEquals(NotificacionesActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void muestraUnaTarjetaPorNotificacion() throws Exception {
        Campus.guardarToken("token-" + UUID.randomUUID());
        NotificacionesActivity actividad =
                Robolectric.buildActivity(NotificacionesActivity.class).setup().get();
        LinearLayout contenedor = actividad.findViewById(R.id.contenedorNotificaciones);

        Campus.esperar(() -> contenedor.getChildCount() > 0);

        String[][] esperadas = {
                {"📢  Reunión de padres", "El viernes a las 18:00 en el auditorio.",
                        "📅 2026-12-15 09:00:00", "👥 Para todos"},
                {"📢  Tarea pendiente", "Falta entregar la tarea de matemáticas.",
                        "📅 2026-12-14 16:30:00", "👤 Notificación personal"},
                {"📢  Paseo al parque", "Traer gorro y lonchera.",
                        "📅 2026-12-12 08:15:00", "🎓 Inicial · 3"},
                {"📢  Examen de ciencias", "El lunes se evalúa la unidad 4.",
                        "📅 2026-12-10 11:00:00", "🎓 Primaria · 2 · Sección A"},
        };
        assertEquals(esperadas.length, contenedor.getChildCount());
        for (int i = 0; i < esperadas.length; i++) {
            LinearLayout contenido =
                    (LinearLayout) ((MaterialCardView) contenedor.getChildAt(i)).getChildAt(0);
            for (int j = 0; j < esperadas[i].length; j++) {
                assertEquals(esperadas[i][j],
                        ((TextView) contenido.getChildAt(j)).getText().toString());
            }
        }
    }

    @Test
    public void abrirLaListaLaMarcaLeida() throws Exception {
        String token = "token-" + UUID.randomUUID();
        Campus.guardarToken(token);
        assertTrue(Campus.noLeidas(token) > 0);

        Robolectric.buildActivity(NotificacionesActivity.class).setup();

        Campus.esperar(() -> {
            try {
                return Campus.noLeidas(token) == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
