package com.taltatix.school;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034897;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int logo = 2131165361;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnActivar = 2131230820;
        public static int btnEscanear = 2131230821;
        public static int btnNotificaciones = 2131230822;
        public static int btnVolver = 2131230823;
        public static int cardNotificaciones = 2131230828;
        public static int contenedorHijos = 2131230852;
        public static int contenedorHistorial = 2131230853;
        public static int contenedorNotificaciones = 2131230854;
        public static int edtCodigo = 2131230904;
        public static int progressBar = 2131231088;
        public static int txtSinNotificaciones = 2131231212;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_notificaciones = 2131427357;
        public static int activity_principal = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755081;
        public static int google_api_key = 2131755082;
        public static int google_app_id = 2131755083;
        public static int google_crash_reporting_api_key = 2131755084;
        public static int google_storage_bucket = 2131755085;
        public static int project_id = 2131755203;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_PitagorasSchool = 2131820664;
        public static int Theme_PitagorasSchool = 2131821173;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int locales_config = 2131951618;

        private xml() {
        }
    }
}
