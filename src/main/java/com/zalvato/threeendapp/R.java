package com.zalvato.threeendapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int flame2_dialog_background = 2130771968;
        public static int flame2_dialog_border = 2130771969;
        public static int flame2_dialog_orange = 2130771970;
        public static int flame2_dialog_surface = 2130771971;
        public static int flame2_dialog_text = 2130771972;
        public static int flame2_dialog_text_secondary = 2130771973;
        public static int three_primary = 2130771974;
        public static int three_primary_dark = 2130771975;
        public static int three_status = 2130771976;
        public static int three_surface = 2130771977;
        public static int three_text = 2130771978;
    }

    public static final class drawable {
        private drawable() {}

        public static int flame2_dialog_choice = 2130837504;
        public static int flame2_dialog_panel = 2130837505;
        public static int ic_brother_triangle = 2130837506;
        public static int ic_stat_strong_reminder = 2130837507;
        public static int ic_stat_strong_reminder_count_1 = 2130837508;
        public static int ic_stat_strong_reminder_count_2 = 2130837509;
        public static int ic_stat_strong_reminder_count_3 = 2130837510;
        public static int ic_stat_strong_reminder_count_4 = 2130837511;
        public static int ic_stat_strong_reminder_count_5 = 2130837512;
        public static int ic_stat_strong_reminder_count_6 = 2130837513;
        public static int ic_stat_strong_reminder_count_7 = 2130837514;
        public static int ic_stat_strong_reminder_count_8 = 2130837515;
        public static int ic_stat_strong_reminder_count_9 = 2130837516;
        public static int ic_stat_strong_reminder_count_9_plus = 2130837517;
        public static int ic_strong_reminder_stop = 2130837518;
        public static int ic_strong_reminder_stopped = 2130837519;
        public static int ic_three_end = 2130837520;
        public static int ic_watch_handoff = 2130837521;
        public static int three_end_button = 2130837522;
        public static int three_end_page_background = 2130837523;
    }

    public static final class id {
        private id() {}

        public static int accountStatusFooter = 2130903040;
        public static int btnAddInfoRow = 2130903041;
        public static int btnApplyAccess = 2130903042;
        public static int btnArchiveSelectedProfiles = 2130903043;
        public static int btnDataChartFullscreen = 2130903044;
        public static int btnDataChartMenu = 2130903045;
        public static int btnDataChartNow = 2130903046;
        public static int btnFlame2SectionAction = 2130903047;
        public static int btnLoginAccount = 2130903048;
        public static int btnLoginHistory = 2130903049;
        public static int btnLogoutAccount = 2130903050;
        public static int btnMyArchive = 2130903051;
        public static int btnMyLocationSettings = 2130903052;
        public static int btnMyLogin = 2130903053;
        public static int btnMyReminderWatch = 2130903054;
        public static int btnNewPersonalInfo = 2130903055;
        public static int btnProfileDirectory = 2130903056;
        public static int btnRegisterAccount = 2130903057;
        public static int btnReloadMyInfo = 2130903058;
        public static int btnReminderAlertStop = 2130903059;
        public static int btnSavePersonalInfo = 2130903060;
        public static int btnStartupAction = 2130903061;
        public static int btnStrongReminderStop = 2130903062;
        public static int btnSu3DirectoryRefresh = 2130903063;
        public static int btnWatchAccount = 2130903064;
        public static int btnWatchInformation = 2130903065;
        public static int btnWatchLoadingRetry = 2130903066;
        public static int btnWatchLocation = 2130903067;
        public static int btnWatchPanelMenu = 2130903068;
        public static int btnWatchRefresh = 2130903069;
        public static int btnWatchReminderSettings = 2130903070;
        public static int btnWatchReturn = 2130903071;
        public static int btnWatchUiLock = 2130903072;
        public static int dataChartHolder = 2130903073;
        public static int dataChartRoot = 2130903074;
        public static int dataChartScroll = 2130903075;
        public static int etLoginId = 2130903076;
        public static int etPassword = 2130903077;
        public static int etPasswordConfirm = 2130903078;
        public static int etServerUrl = 2130903079;
        public static int flame2SectionRoot = 2130903080;
        public static int geographyCoordinateLine = 2130903081;
        public static int geographyLocationLine = 2130903082;
        public static int geographyLocationRows = 2130903083;
        public static int gridDataDayCalendar = 2130903084;
        public static int gridDataFenBand = 2130903085;
        public static int gridDataHourBand = 2130903086;
        public static int gridDataKeBand = 2130903087;
        public static int includeDataCalendar = 2130903088;
        public static int ivStrongReminderBrotherIcon = 2130903089;
        public static int layoutAccountAuthentication = 2130903090;
        public static int layoutAccountColumn = 2130903091;
        public static int layoutAccountTabs = 2130903092;
        public static int layoutDataBigRunBand = 2130903093;
        public static int layoutDataCalendar = 2130903094;
        public static int layoutDataChartHeader = 2130903095;
        public static int layoutDataDaySection = 2130903096;
        public static int layoutDataDynamicGanzhiBand = 2130903097;
        public static int layoutDataDynamicGanzhiRow = 2130903098;
        public static int layoutDataFenSection = 2130903099;
        public static int layoutDataGanzhiSummary = 2130903100;
        public static int layoutDataHourSection = 2130903101;
        public static int layoutDataKeSection = 2130903102;
        public static int layoutDataMonthBand = 2130903103;
        public static int layoutDataTopCalendarBands = 2130903104;
        public static int layoutDataUserGanzhiBand = 2130903105;
        public static int layoutDataUserGanzhiRow = 2130903106;
        public static int layoutDataYearBand = 2130903107;
        public static int layoutFlame2SectionBody = 2130903108;
        public static int layoutFlame2SectionHero = 2130903109;
        public static int layoutInfoRows = 2130903110;
        public static int layoutMyAccountCard = 2130903111;
        public static int layoutMyHubHero = 2130903112;
        public static int layoutMyInfoActionCard = 2130903113;
        public static int layoutMyInfoFormCard = 2130903114;
        public static int layoutMyInfoHero = 2130903115;
        public static int layoutMyOptionCard = 2130903116;
        public static int layoutProfileDirectoryCard = 2130903117;
        public static int layoutProfileDirectoryFabs = 2130903118;
        public static int layoutProfileDirectoryItems = 2130903119;
        public static int layoutResolvedBirthTimes = 2130903120;
        public static int layoutSu3Catalogs = 2130903121;
        public static int myHubRoot = 2130903122;
        public static int myInfoRoot = 2130903123;
        public static int myInfoScroll = 2130903124;
        public static int scrollDataBigRuns = 2130903125;
        public static int scrollDataDynamicGanzhi = 2130903126;
        public static int scrollDataMonths = 2130903127;
        public static int scrollDataUserGanzhi = 2130903128;
        public static int scrollDataYears = 2130903129;
        public static int scrollFlame2Section = 2130903130;
        public static int startupRoot = 2130903131;
        public static int startupStatusFooter = 2130903132;
        public static int threeEndBottomNavHost = 2130903133;
        public static int tvAccountStatus = 2130903134;
        public static int tvDataBigRunBandTitle = 2130903135;
        public static int tvDataCalendarMeta = 2130903136;
        public static int tvDataChartClock = 2130903137;
        public static int tvDataChartTitle = 2130903138;
        public static int tvDataDayBandTitle = 2130903139;
        public static int tvDataDynamicGanzhiTitle = 2130903140;
        public static int tvDataFenBandTitle = 2130903141;
        public static int tvDataHourBandTitle = 2130903142;
        public static int tvDataKeBandTitle = 2130903143;
        public static int tvDataMonthBandTitle = 2130903144;
        public static int tvDataUserGanzhiTitle = 2130903145;
        public static int tvDataYearBandTitle = 2130903146;
        public static int tvFlame2SectionContent = 2130903147;
        public static int tvFlame2SectionSubtitle = 2130903148;
        public static int tvFlame2SectionTitle = 2130903149;
        public static int tvMyAccountSummary = 2130903150;
        public static int tvMyHubStatus = 2130903151;
        public static int tvMyInfoAccount = 2130903152;
        public static int tvMyInfoModeTitle = 2130903153;
        public static int tvMyInfoStatus = 2130903154;
        public static int tvMyLoginAccount = 2130903155;
        public static int tvProfileArchiveSelectionCount = 2130903156;
        public static int tvReminderAlertContent = 2130903157;
        public static int tvReminderAlertTitle = 2130903158;
        public static int tvResolvedBirthYear = 2130903159;
        public static int tvResolvedGanzhiTime = 2130903160;
        public static int tvResolvedGregorianTime = 2130903161;
        public static int tvResolvedLunarTime = 2130903162;
        public static int tvResolvedTimeAuthority = 2130903163;
        public static int tvStartupProductName = 2130903164;
        public static int tvStartupStatus = 2130903165;
        public static int tvStrongReminderSetting = 2130903166;
        public static int tvStrongReminderTarget = 2130903167;
        public static int tvSu3DirectoryStatus = 2130903168;
        public static int tvTabLogin = 2130903169;
        public static int tvTabRegister = 2130903170;
        public static int tvWatchFaceDots = 2130903171;
        public static int tvWatchLoading = 2130903172;
        public static int tvWatchLocation = 2130903173;
        public static int tvWatchStatus = 2130903174;
        public static int tvWatchTrueSolar = 2130903175;
        public static int viewAccountTabsDivider = 2130903176;
        public static int watchDisplayContent = 2130903177;
        public static int watchDisplayPage = 2130903178;
        public static int watchFaceFlipper = 2130903179;
        public static int watchFlameFaceSlot = 2130903180;
        public static int watchGanzhiGroup = 2130903181;
        public static int watchLoadingPanel = 2130903182;
        public static int watchLoadingSpinner = 2130903183;
        public static int watchOfflineFlameHost = 2130903184;
        public static int watchOfflineGroupHost = 2130903185;
        public static int watchPageCompactInstalled = 2130903186;
        public static int watchPageCompactRecord = 2130903187;
        public static int watchPageCompactSkip = 2130903188;
        public static int watchPages = 2130903189;
        public static int watchSetupPage = 2130903190;
        public static int watchSetupScroll = 2130903191;
        public static int watchTopRow = 2130903192;
        public static int watchUiLockMask = 2130903193;
    }

    public static final class layout {
        private layout() {}

        public static int activity_account = 2130968576;
        public static int activity_data_chart = 2130968577;
        public static int activity_flame2_section = 2130968578;
        public static int activity_geography = 2130968579;
        public static int activity_main = 2130968580;
        public static int activity_my = 2130968581;
        public static int activity_my_info = 2130968582;
        public static int activity_reminder_alert = 2130968583;
        public static int activity_su3_directory = 2130968584;
        public static int activity_watch = 2130968585;
        public static int notification_strong_reminder = 2130968586;
        public static int view_data_calendar = 2130968587;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 2131034112;
        public static int isrg_root_x2 = 2131034113;
        public static int reminder_tone_damingzhou = 2131034114;
        public static int reminder_tone_gaoxing = 2131034115;
        public static int three_end_data_package_trust = 2131034116;
        public static int three_end_location_true_solar_trust = 2131034117;
    }

    public static final class string {
        private string() {}

        public static int advanced_group = 2131099648;
        public static int advanced_rules = 2131099649;
        public static int app_name = 2131099650;
        public static int basic_ganzhi = 2131099651;
        public static int data_charts = 2131099652;
        public static int dynamic_ganzhi = 2131099653;
        public static int flame2 = 2131099654;
        public static int flame_mountain = 2131099655;
        public static int intro = 2131099656;
        public static int liuyao_history = 2131099657;
        public static int my_info = 2131099658;
        public static int register_apply = 2131099659;
        public static int server_status_skeleton = 2131099660;
        public static int shake_hexagram = 2131099661;
        public static int skeleton_subtitle = 2131099662;
        public static int skeleton_title = 2131099663;
        public static int sponsor = 2131099664;
        public static int user_group = 2131099665;
        public static int visitor_group = 2131099666;
    }

    public static final class style {
        private style() {}

        public static int Theme_ThreeEndApp = 2131165184;
        public static int Theme_ThreeEndApp_Flame2Dialog = 2131165185;
        public static int Theme_ThreeEndApp_Flame2Dialog_WatchSpinner = 2131165186;
        public static int Theme_ThreeEndApp_WatchNoPreview = 2131165187;
        public static int ThreeEndButton = 2131165188;
        public static int ThreeEndSection = 2131165189;
        public static int WatchPagesDatePicker = 2131165190;
        public static int WatchPagesTimePicker = 2131165191;
        public static int Widget_ThreeEndApp_Flame2DatePicker = 2131165192;
        public static int Widget_ThreeEndApp_Flame2TimePicker = 2131165193;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131230720;
        public static int network_security_config = 2131230721;
    }
}
