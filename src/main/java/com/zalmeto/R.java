package com.zalmeto;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int splashScreenIconSize = 2130969804;
    public static int windowSplashScreenBackground = 2130970138;
  }

  public static final class color {
    private color() {}

    public static int status_bar_background = 2131100638;
    public static int status_bar_color = 2131100639;
  }

  public static final class dimen {
    private dimen() {}

    public static int margin_vertical_splash = 2131166025;
    public static int margin_vertical_splash_top = 2131166026;
  }

  public static final class drawable {
    private drawable() {}

    public static int bootsplash = 2131230842;
    public static int ic_launcher_round_foreground = 2131230973;
    public static int newradio_checked = 2131231177;
    public static int newradio_unchecked = 2131231178;
    public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131231179;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131231180;
    public static int node_modules_reactnativecalendars_src_img_down = 2131231181;
    public static int node_modules_reactnativecalendars_src_img_up = 2131231182;
    public static int node_modules_reactnativemaplinkx_lib_images_amap = 2131231183;
    public static int node_modules_reactnativemaplinkx_lib_images_applemaps = 2131231184;
    public static int node_modules_reactnativemaplinkx_lib_images_baidu = 2131231185;
    public static int node_modules_reactnativemaplinkx_lib_images_citymapper = 2131231186;
    public static int node_modules_reactnativemaplinkx_lib_images_dgis = 2131231187;
    public static int node_modules_reactnativemaplinkx_lib_images_gett = 2131231188;
    public static int node_modules_reactnativemaplinkx_lib_images_googlemaps = 2131231189;
    public static int node_modules_reactnativemaplinkx_lib_images_kakaomap = 2131231190;
    public static int node_modules_reactnativemaplinkx_lib_images_liftago = 2131231191;
    public static int node_modules_reactnativemaplinkx_lib_images_lyft = 2131231192;
    public static int node_modules_reactnativemaplinkx_lib_images_mapsme = 2131231193;
    public static int node_modules_reactnativemaplinkx_lib_images_mapycz = 2131231194;
    public static int node_modules_reactnativemaplinkx_lib_images_moovit = 2131231195;
    public static int node_modules_reactnativemaplinkx_lib_images_navermap = 2131231196;
    public static int node_modules_reactnativemaplinkx_lib_images_osmand = 2131231197;
    public static int node_modules_reactnativemaplinkx_lib_images_petalmaps = 2131231198;
    public static int node_modules_reactnativemaplinkx_lib_images_qqmap = 2131231199;
    public static int node_modules_reactnativemaplinkx_lib_images_sygic = 2131231200;
    public static int node_modules_reactnativemaplinkx_lib_images_tmap = 2131231201;
    public static int node_modules_reactnativemaplinkx_lib_images_transit = 2131231202;
    public static int node_modules_reactnativemaplinkx_lib_images_truckmap = 2131231203;
    public static int node_modules_reactnativemaplinkx_lib_images_uber = 2131231204;
    public static int node_modules_reactnativemaplinkx_lib_images_waze = 2131231205;
    public static int node_modules_reactnativemaplinkx_lib_images_yandex = 2131231206;
    public static int node_modules_reactnativemaplinkx_lib_images_yandexmaps = 2131231207;
    public static int node_modules_reactnativemaplinkx_lib_images_yandextaxi = 2131231208;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231209;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231210;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231211;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231212;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231213;
    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131231214;
    public static int node_modules_reactnavigation_drawer_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231215;
    public static int node_modules_reactnavigation_drawer_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231216;
    public static int node_modules_reactnavigation_drawer_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231217;
    public static int node_modules_reactnavigation_drawer_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231218;
    public static int node_modules_reactnavigation_drawer_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231219;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231220;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231221;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231222;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231223;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231224;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231225;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231226;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231227;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231228;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231229;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_angularluminance = 2131231230;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_arrowicon = 2131231231;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_blackgradient = 2131231232;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_blackradial = 2131231233;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_circularhue = 2131231234;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_grid = 2131231235;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_hue = 2131231236;
    public static int node_modules_reanimatedcolorpicker_lib_src_assets_transparenttexture = 2131231237;
    public static int rn_edit_text_material = 2131231255;
    public static int shanyan_btn_bg = 2131231261;
    public static int shanyan_logo = 2131231262;
    public static int slogan = 2131231263;
    public static int src_assets_images_allpic = 2131231264;
    public static int src_assets_images_busy = 2131231265;
    public static int src_assets_images_cameraicon = 2131231266;
    public static int src_assets_images_camerasmallbg = 2131231267;
    public static int src_assets_images_cheattip = 2131231268;
    public static int src_assets_images_customer = 2131231269;
    public static int src_assets_images_customerdetailbg = 2131231270;
    public static int src_assets_images_customerjointeam = 2131231271;
    public static int src_assets_images_default_logo = 2131231272;
    public static int src_assets_images_default_logo2 = 2131231273;
    public static int src_assets_images_default_logo3 = 2131231274;
    public static int src_assets_images_default_logo4 = 2131231275;
    public static int src_assets_images_empty = 2131231276;
    public static int src_assets_images_emptychart = 2131231277;
    public static int src_assets_images_errorapp = 2131231278;
    public static int src_assets_images_errorlogin = 2131231279;
    public static int src_assets_images_errortime = 2131231280;
    public static int src_assets_images_feedback_tip = 2131231281;
    public static int src_assets_images_green_plate = 2131231282;
    public static int src_assets_images_idphotobg = 2131231283;
    public static int src_assets_images_idphotoexample = 2131231284;
    public static int src_assets_images_idphotokuang = 2131231285;
    public static int src_assets_images_idphotowatermark = 2131231286;
    public static int src_assets_images_invite = 2131231287;
    public static int src_assets_images_invite1 = 2131231288;
    public static int src_assets_images_invite2 = 2131231289;
    public static int src_assets_images_invite3 = 2131231290;
    public static int src_assets_images_jointeam_tip = 2131231291;
    public static int src_assets_images_jointeambg = 2131231292;
    public static int src_assets_images_loginbg = 2131231293;
    public static int src_assets_images_loginpopup = 2131231294;
    public static int src_assets_images_logo = 2131231295;
    public static int src_assets_images_mapicon = 2131231296;
    public static int src_assets_images_maskblur = 2131231297;
    public static int src_assets_images_maskhead = 2131231298;
    public static int src_assets_images_momentbg = 2131231299;
    public static int src_assets_images_notice_tip = 2131231300;
    public static int src_assets_images_notlogin = 2131231301;
    public static int src_assets_images_palette = 2131231302;
    public static int src_assets_images_pc = 2131231303;
    public static int src_assets_images_photo_counter = 2131231304;
    public static int src_assets_images_photo_track = 2131231305;
    public static int src_assets_images_photo_verify = 2131231306;
    public static int src_assets_images_phototrackwiget = 2131231307;
    public static int src_assets_images_placeholder = 2131231308;
    public static int src_assets_images_poster = 2131231309;
    public static int src_assets_images_qrcode = 2131231310;
    public static int src_assets_images_rank1 = 2131231311;
    public static int src_assets_images_rank2 = 2131231312;
    public static int src_assets_images_rank3 = 2131231313;
    public static int src_assets_images_scanline = 2131231314;
    public static int src_assets_images_searchempty = 2131231315;
    public static int src_assets_images_siderbg = 2131231316;
    public static int src_assets_images_siderbg2 = 2131231317;
    public static int src_assets_images_stamp = 2131231318;
    public static int src_assets_images_statisticsbg = 2131231319;
    public static int src_assets_images_taskicon = 2131231320;
    public static int src_assets_images_teambg = 2131231321;
    public static int src_assets_images_teamcardbg = 2131231322;
    public static int src_assets_images_userpopup = 2131231323;
    public static int src_assets_images_visit_records = 2131231324;
    public static int src_assets_images_watermark60bg = 2131231325;
    public static int src_assets_images_watermarks_watermark39 = 2131231326;
    public static int src_assets_images_watermarks_watermark40 = 2131231327;
    public static int src_assets_images_watermarks_watermark41 = 2131231328;
    public static int src_assets_images_watermarks_watermark42 = 2131231329;
    public static int src_assets_images_watermarks_watermark43 = 2131231330;
    public static int src_assets_images_watermarks_watermark44 = 2131231331;
    public static int src_assets_images_watermarks_watermark45 = 2131231332;
    public static int src_assets_images_watermarks_watermark46 = 2131231333;
    public static int src_assets_images_web_banner1 = 2131231334;
    public static int src_assets_images_web_banner2 = 2131231335;
    public static int src_assets_images_web_banner3 = 2131231336;
    public static int src_assets_images_workbenchbg = 2131231337;
    public static int src_assets_images_works_attendance = 2131231338;
    public static int src_assets_images_works_compose = 2131231339;
    public static int src_assets_images_works_defense = 2131231340;
    public static int src_assets_images_works_forward = 2131231341;
    public static int src_assets_images_works_info = 2131231342;
    public static int src_assets_images_works_manager = 2131231343;
    public static int src_assets_images_works_notices = 2131231344;
    public static int src_assets_images_works_team = 2131231345;
    public static int src_assets_images_works_visit = 2131231346;
    public static int src_assets_images_works_visitstatistics = 2131231347;
    public static int text_logo = 2131231349;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427402;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_round = 2131755009;
  }

  public static final class raw {
    private raw() {}

    public static int shutter = 2131886082;
  }

  public static final class string {
    private string() {}

    public static int ZKGJ001239 = 2131951626;
    public static int ZKGJ002888 = 2131951627;
    public static int ZKGJ027437 = 2131951628;
    public static int ZKGJ027438 = 2131951629;
    public static int ZKGJ027439 = 2131951630;
    public static int ZKGJ027447 = 2131951631;
    public static int ZKGJ027448 = 2131951632;
    public static int ZKGJ028638 = 2131951633;
    public static int ZKGJ028639 = 2131951634;
    public static int ZKGJ029162 = 2131951635;
    public static int ZKGJ029163 = 2131951636;
    public static int app_name = 2131951666;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;
    public static int BootTheme = 2132017457;
    public static int Widget_App_EditText = 2132018183;
    public static int Widget_App_TextView = 2132018184;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 2132148228;
    public static int rc_file_path = 2132148234;
  }
}
