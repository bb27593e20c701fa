package com.taltatix.school;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen once the app is activated. MainActivity opens it, and its button opens the
 * notifications list.
 */
public class PrincipalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_principal);

        Button btnNotificaciones = findViewById(R.id.btnNotificaciones);

        btnNotificaciones.setOnClickListener(v ->
                startActivity(new Intent(this, NotificacionesActivity.class)));
    }
}
