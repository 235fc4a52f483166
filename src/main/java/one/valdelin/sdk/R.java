package one.valdelin.sdk;

public final class R {
private R() {}

public static final class attr {
private attr() {}

public static final int customFont = 0x7f0401a1;

public static final int state_empty_text = 0x7f0404da;
}

public static final class drawable {
private drawable() {}

public static final int ic_baseline_wifi_off_24 = 0x7f080114;
}

public static final class id {
private id() {}

public static final int animationView = 0x7f090063;

public static final int btn_go_back = 0x7f090097;

public static final int error_layout = 0x7f09014b;

public static final int error_main_layout = 0x7f09014c;

public static final int error_msg_tv = 0x7f09014e;

public static final int no_intenert_error_layout = 0x7f09024d;

public static final int progress_bar = 0x7f090288;

public static final int retry_button = 0x7f090296;

public static final int valdelin_activity_container_layout = 0x7f090394;

public static final int valdelin_web_view = 0x7f090395;

public static final int valdelin_web_view_fragment_layout = 0x7f090396;
}

public static final class layout {
private layout() {}

public static final int activity_de_register_user = 0x7f0c0022;

public static final int activity_get_token = 0x7f0c0023;

public static final int activity_s_m_s_send = 0x7f0c0024;

public static final int activity_valdelin = 0x7f0c0026;

public static final int sdk_custom_prograss_dialog = 0x7f0c00cc;

public static final int valdelin_web_view_fragment = 0x7f0c00fd;

public static final int web_error_layout = 0x7f0c00ff;
}

public static final class raw {
private raw() {}

public static final int clockwithborders = 0x7f110001;
}

public static final class string {
private string() {}

public static final int location_permission = 0x7f1200df;

public static final int read_sms_permission = 0x7f12015c;

public static final int sslKey = 0x7f120169;

public static final int sslKey2 = 0x7f12016a;

public static final int sslKey3 = 0x7f12016b;

public static final int urls = 0x7f1201d9;
}

public static final class style {
private style() {}

public static final int Theme_Transparent = 0x7f1302dc;
}

public static final class styleable {
private styleable() {}

// aapt resource value: { 0x7f0401a1 }
public static final int[] CustomYesPay_SDK_TextView = { 0x7f0401a1 };

// aapt resource value: 0
public static final int CustomYesPay_SDK_TextView_customFont = 0;

// aapt resource value: { 0x7f0404da }
public static final int[] EmptyTextState = { 0x7f0404da };

// aapt resource value: 0
public static final int EmptyTextState_state_empty_text = 0;
}
}
