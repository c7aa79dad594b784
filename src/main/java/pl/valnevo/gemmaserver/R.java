package pl.valnevo.gemmaserver;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131165211;
    public static int ic_launcher_foreground = 2131165212;
    public static int ic_server = 2131165213;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;
    public static int ic_launcher_round = 2131427329;

    private mipmap() {}
  }

  public static final class string {
    public static int api_address_label = 2131558401;
    public static int api_compatibility_title = 2131558402;
    public static int api_copy = 2131558403;
    public static int api_copy_example = 2131558404;
    public static int api_copy_ha_snippet = 2131558405;
    public static int api_curl_title = 2131558406;
    public static int api_endpoint_chat_ollama = 2131558407;
    public static int api_endpoint_chat_openai = 2131558408;
    public static int api_endpoint_generate_ollama = 2131558409;
    public static int api_endpoint_health = 2131558410;
    public static int api_endpoint_models = 2131558411;
    public static int api_endpoint_models_ollama = 2131558412;
    public static int api_endpoints_title = 2131558413;
    public static int api_ha_title = 2131558414;
    public static int api_ollama_compat = 2131558415;
    public static int api_openai_compat = 2131558416;
    public static int api_qr_code = 2131558417;
    public static int api_test_prompt_label = 2131558418;
    public static int api_test_send = 2131558419;
    public static int api_test_title = 2131558420;
    public static int app_name = 2131558421;
    public static int dashboard_api_active = 2131558449;
    public static int dashboard_api_label = 2131558450;
    public static int dashboard_battery = 2131558451;
    public static int dashboard_connect_wifi = 2131558452;
    public static int dashboard_copy = 2131558453;
    public static int dashboard_device = 2131558454;
    public static int dashboard_endpoint_api = 2131558455;
    public static int dashboard_error_bad_model = 2131558456;
    public static int dashboard_last_request = 2131558457;
    public static int dashboard_qr = 2131558458;
    public static int dashboard_qr_dialog_close = 2131558459;
    public static int dashboard_qr_dialog_title = 2131558460;
    public static int dashboard_start_server = 2131558461;
    public static int dashboard_stop_server = 2131558462;
    public static int dashboard_temp = 2131558463;
    public static int dashboard_warning_open = 2131558464;
    public static int download_cancel = 2131558467;
    public static int download_choice_any_network = 2131558468;
    public static int download_choice_dialog_text = 2131558469;
    public static int download_choice_dialog_title = 2131558470;
    public static int download_choice_wifi_only = 2131558471;
    public static int download_notif_title = 2131558472;
    public static int logs_export = 2131558476;
    public static int logs_filter_all = 2131558477;
    public static int logs_title = 2131558478;
    public static int model_active_model = 2131558536;
    public static int model_available_models = 2131558537;
    public static int model_badge_active = 2131558538;
    public static int model_badge_downloaded = 2131558539;
    public static int model_badge_ready = 2131558540;
    public static int model_badge_recommended = 2131558541;
    public static int model_custom_desc = 2131558542;
    public static int model_custom_title = 2131558543;
    public static int model_delete_cancel = 2131558544;
    public static int model_delete_confirm = 2131558545;
    public static int model_delete_dialog_text = 2131558546;
    public static int model_delete_dialog_title = 2131558547;
    public static int model_delete_icon_desc = 2131558548;
    public static int model_download = 2131558549;
    public static int model_download_failed = 2131558550;
    public static int model_empty_desc = 2131558551;
    public static int model_empty_title = 2131558552;
    public static int model_local_suffix = 2131558553;
    public static int model_no_active = 2131558554;
    public static int model_refresh = 2131558555;
    public static int model_size_mb = 2131558556;
    public static int model_size_mb_approx = 2131558557;
    public static int model_size_mb_local = 2131558558;
    public static int model_use = 2131558559;
    public static int notif_error = 2131558562;
    public static int notif_loading_model = 2131558563;
    public static int notif_server_running = 2131558564;
    public static int notif_stopped = 2131558565;
    public static int onboarding_ai_acceleration = 2131558566;
    public static int onboarding_badge_active = 2131558567;
    public static int onboarding_description = 2131558568;
    public static int onboarding_device_check = 2131558569;
    public static int onboarding_get_started = 2131558570;
    public static int onboarding_model_size = 2131558571;
    public static int onboarding_next_step_hint = 2131558572;
    public static int onboarding_pick_model_cta = 2131558573;
    public static int onboarding_recommended_model = 2131558574;
    public static int onboarding_tagline = 2131558575;
    public static int paywall_already_pro = 2131558576;
    public static int paywall_benefit_auth = 2131558577;
    public static int paywall_benefit_autostart = 2131558578;
    public static int paywall_benefit_camera = 2131558579;
    public static int paywall_benefit_max = 2131558580;
    public static int paywall_benefit_models = 2131558581;
    public static int paywall_benefit_mqtt = 2131558582;
    public static int paywall_benefit_ollama = 2131558583;
    public static int paywall_buy = 2131558584;
    public static int paywall_buy_price = 2131558585;
    public static int paywall_close = 2131558586;
    public static int paywall_price_unavailable = 2131558587;
    public static int paywall_restore = 2131558588;
    public static int paywall_subtitle = 2131558589;
    public static int paywall_title = 2131558590;
    public static int profile_balanced = 2131558591;
    public static int profile_extended = 2131558592;
    public static int profile_max = 2131558593;
    public static int profile_power_save = 2131558594;
    public static int settings_api_token_label = 2131558598;
    public static int settings_appearance_section = 2131558599;
    public static int settings_auto_start = 2131558600;
    public static int settings_backend_label = 2131558601;
    public static int settings_battery_cutoff_label = 2131558602;
    public static int settings_camera_desc = 2131558603;
    public static int settings_camera_enable = 2131558604;
    public static int settings_camera_section = 2131558605;
    public static int settings_copy_token = 2131558606;
    public static int settings_dark_theme = 2131558607;
    public static int settings_generate_token = 2131558608;
    public static int settings_keep_screen = 2131558609;
    public static int settings_mqtt_desc = 2131558610;
    public static int settings_mqtt_enable = 2131558611;
    public static int settings_mqtt_host = 2131558612;
    public static int settings_mqtt_pass = 2131558613;
    public static int settings_mqtt_port = 2131558614;
    public static int settings_mqtt_prefix = 2131558615;
    public static int settings_mqtt_section = 2131558616;
    public static int settings_mqtt_user = 2131558617;
    public static int settings_performance_section = 2131558618;
    public static int settings_port_label = 2131558619;
    public static int settings_pro_active = 2131558620;
    public static int settings_pro_cta = 2131558621;
    public static int settings_pro_desc = 2131558622;
    public static int settings_pro_title = 2131558623;
    public static int settings_profile_label = 2131558624;
    public static int settings_protection_section = 2131558625;
    public static int settings_require_token = 2131558626;
    public static int settings_server_section = 2131558627;
    public static int settings_thermal_cutoff_label = 2131558628;
    public static int settings_title = 2131558629;
    public static int stop_reason_battery = 2131558634;
    public static int stop_reason_thermal = 2131558635;
    public static int tab_api = 2131558638;
    public static int tab_dashboard = 2131558639;
    public static int tab_logs = 2131558640;
    public static int tab_model = 2131558641;
    public static int tab_settings = 2131558642;
    public static int trial_active = 2131558646;
    public static int trial_ended = 2131558647;
    public static int trial_ended_body = 2131558648;
    public static int trial_ended_title = 2131558649;

    private string() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131755009;

    private xml() {}
  }

  public static final class style {
    public static int Theme_GemmaServer = 2131623946;

    private style() {}
  }
}
