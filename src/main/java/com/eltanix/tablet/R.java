package com.eltanix.tablet;

public final class R {
    private R() {}

    public static final class color {
        public static int gris_azul = 2130837509;
        public static int texto = 2130837514;
        public static int naranja = 2130837511;
        public static int crema = 2130837508;
        public static int ic_bg = 2130837510;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notif = 2130968582;

        private drawable() {}
    }

    public static final class id {
        public static int web = 2131034198;
        public static int setup = 2131034179;
        public static int btnConectar = 2131034153;
        public static int btnSerCaja = 2131034156;
        public static int eleccion = 2131034161;
        public static int btnBuscar = 2131034152;
        public static int dir = 2131034159;
        public static int btnConectarCaja = 2131034154;
        public static int manual = 2131034171;
        public static int prog = 2131034176;
        public static int estado = 2131034162;
        public static int btnReintentar = 2131034155;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131558400;

        private raw() {}
    }

    public static final class string {
        public static int act_fallo_descarga = 2131296262;
        public static int compartir_respaldo = 2131296281;
        public static int no_encontrada = 2131296306;
        public static int informe_pendiente = 2131296293;
        public static int ser_caja_aviso = 2131296331;
        public static int reintentar = 2131296323;
        public static int sin_conexion = 2131296333;
        public static int app_name = 2131296267;
        public static int act_descargando = 2131296258;
        public static int cancelar = 2131296280;
        public static int lic_falta_clave = 2131296301;
        public static int lic_falta_pass = 2131296302;
        public static int direccion_hint = 2131296289;
        public static int op_actualizar = 2131296313;
        public static int dejar_caja_aviso = 2131296288;
        public static int caja_incompatible = 2131296270;
        public static int lic_error_generico = 2131296300;
        public static int restaurar_invalido = 2131296327;
        public static int restaurar_listo = 2131296328;
        public static int lic_prueba = 2131296305;
        public static int act_al_dia = 2131296257;
        public static int iniciando_caja = 2131296295;
        public static int act_abrir_web = 2131296256;
        public static int lic_pass_hint = 2131296304;
        public static int act_permiso = 2131296264;
        public static int act_descargar = 2131296259;
        public static int informe_enviado = 2131296292;
        public static int act_despues = 2131296260;
        public static int respaldo_error = 2131296324;
        public static int act_nueva = 2131296263;
        public static int act_error = 2131296261;
        public static int op_cambiar_caja = 2131296314;
        public static int act_titulo = 2131296265;
        public static int no_imprime = 2131296307;
        public static int conectar_caja = 2131296284;
        public static int conectando = 2131296282;
        public static int varias = 2131296335;
        public static int restaurar_aviso = 2131296326;
        public static int no_responde = 2131296308;
        public static int op_acerca_msg = 2131296312;
        public static int canal_caja = 2131296279;
        public static int respaldo_ok = 2131296325;
        public static int lic_nota = 2131296303;
        public static int buscar = 2131296269;
        public static int lic_clave_hint = 2131296299;
        public static int guardar = 2131296291;
        public static int op_direccion_msg = 2131296317;
        public static int continuar = 2131296286;
        public static int ser_caja_desc = 2131296332;
        public static int op_compartir = 2131296315;
        public static int salir_desde_inicio = 2131296329;
        public static int elegir_modo = 2131296290;
        public static int conectar_caja_desc = 2131296285;
        public static int caja_no_arranca = 2131296271;
        public static int buscando = 2131296268;
        public static int lic_activando = 2131296297;
        public static int op_restaurar = 2131296321;
        public static int op_modo_caja = 2131296318;
        public static int op_direccion = 2131296316;
        public static int informe_titulo = 2131296294;
        public static int op_titulo = 2131296322;
        public static int lema = 2131296296;
        public static int ser_caja = 2131296330;
        public static int notif_texto = 2131296309;
        public static int dejar_caja = 2131296287;
        public static int op_respaldar = 2131296320;
        public static int conectar = 2131296283;
        public static int op_acerca = 2131296311;
        public static int lic_activar = 2131296298;
        public static int op_modo_cliente = 2131296319;
        public static int notif_titulo = 2131296310;
        public static int act_tardando = 2131296336;
        public static int act_seguir_esperando = 2131296337;
        public static int compartir_error = 2131296338;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {}
    }
}
