package com.intuit.qm2014;

public final class R {

    public static final class styleable {
        public static final int[] CardView = {0x7f010046};
        public static final int CardView_no_horizontal_margin = 0;
        public static final int[] CreditScoreScale = {0x7f010041, 0x7f010042, 0x7f010043, 0x7f010044, 0x7f010045};
        public static final int CreditScoreScale_scale_thickness = 0;
        public static final int CreditScoreScale_scale_text_size = 1;
        public static final int CreditScoreScale_scale_to_text_padding = 2;
        public static final int CreditScoreScale_show_pointer = 3;
        public static final int CreditScoreScale_num_label_lines = 4;
        public static final int[] LegendView = {0x7f01001a};
        public static final int LegendView_max_rows = 0;
        public static final int[] MapAttrs = {0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
        public static final int[] MintAccountListView = {0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b};
        public static final int MintAccountListView_summary_list = 0;
        public static final int MintAccountListView_fi_filter = 1;
        public static final int MintAccountListView_show_all_accounts = 2;
        public static final int MintAccountListView_show_banner_balance = 3;
        public static final int MintAccountListView_sublist_layout = 4;
        public static final int MintAccountListView_all_caps_banners = 5;
        public static final int MintAccountListView_error_layout = 6;
        public static final int MintAccountListView_allow_swipe_to_fix = 7;
        public static final int[] MintAppTheme = {0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011};
        public static final int MintAppTheme_actionbarCompatTitleStyle = 0;
        public static final int MintAppTheme_actionbarCompatItemStyle = 1;
        public static final int MintAppTheme_actionbarCompatItemHomeStyle = 2;
        public static final int MintAppTheme_actionbarCompatProgressIndicatorStyle = 3;
        public static final int[] MintAutoTVTextSize = {0x7f01003c, 0x7f01003d};
        public static final int MintAutoTVTextSize_min_text_size = 0;
        public static final int MintAutoTVTextSize_max_text_size = 1;
        public static final int[] MintBarChart = {0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a};
        public static final int MintBarChart_y_label_width = 0;
        public static final int MintBarChart_chart_pad_right = 1;
        public static final int MintBarChart_y_lines = 2;
        public static final int MintBarChart_allow_negative_bars = 3;
        public static final int MintBarChart_show_y_lines = 4;
        public static final int MintBarChart_show_selected_bar = 5;
        public static final int MintBarChart_allow_zoom = 6;
        public static final int[] MintCarousel = {0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031};
        public static final int MintCarousel_dots_parent = 0;
        public static final int MintCarousel_dot_hgap = 1;
        public static final int MintCarousel_stack_from_right = 2;
        public static final int MintCarousel_duration = 3;
        public static final int MintCarousel_selected_card = 4;
        public static final int MintCarousel_carousel_pad_left = 5;
        public static final int MintCarousel_carousel_pad_right = 6;
        public static final int[] MintFilledBar = {0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023};
        public static final int MintFilledBar_vertical = 0;
        public static final int MintFilledBar_thickness = 1;
        public static final int MintFilledBar_today_vgap = 2;
        public static final int MintFilledBar_show_shadow = 3;
        public static final int MintFilledBar_show_today_group = 4;
        public static final int MintFilledBar_show_today_text = 5;
        public static final int MintFilledBar_show_details = 6;
        public static final int MintFilledBar_channel_color = 7;
        public static final int MintFilledBar_fill_color = 8;
        public static final int[] MintLayoutID = {0x7f010032, 0x7f010033};
        public static final int MintLayoutID_layout_id = 0;
        public static final int MintLayoutID_layout_id_body = 1;
        public static final int[] MintPieChart = {0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019};
        public static final int MintPieChart_anchor = 0;
        public static final int MintPieChart_active = 1;
        public static final int MintPieChart_shadow = 2;
        public static final int MintPieChart_left_align = 3;
        public static final int MintPieChart_labels = 4;
        public static final int MintPieChart_pie_pad_top = 5;
        public static final int MintPieChart_pie_pad_bottom = 6;
        public static final int MintPieChart_inner_circle = 7;
        public static final int[] RingGraph = {0x7f01003e, 0x7f01003f, 0x7f010040};
        public static final int RingGraph_ring_text_size = 0;
        public static final int RingGraph_ring_thickness = 1;
        public static final int RingGraph_ring_max = 2;
    }

    public static final class xml {
        public static final int mint_searchable = 0x7f050000;
        public static final int mint_settings_empty = 0x7f050001;
        public static final int mint_widget_provider_info = 0x7f050002;
    }

    public static final class style {
        // ---- Mint theme ----
        public static final int Mint = 0x7f0c0008;

        // ---- Layout ----
        public static final int Mint_FullScreen = 0x7f0c0018;
        public static final int Mint_Height_Horz = 0x7f0c0012;
        public static final int Mint_Height_Vert = 0x7f0c0013;
        public static final int Mint_Height_Horiz_Center = 0x7f0c0014;
        public static final int Mint_HorizontalLayout = 0x7f0c0015;

        // ---- Action bar ----
        public static final int Mint_ActionBar = 0x7f0c0004;
        public static final int Mint_ActionBarRoot = 0x7f0c008d;
        public static final int Mint_ActionBarContent = 0x7f0c008e;
        public static final int Mint_ActionBarBottomBorder = 0x7f0c008f;
        public static final int Mint_ActionBarButton = 0x7f0c0090;
        public static final int Mint_ActionBarProgress = 0x7f0c0091;
        public static final int Mint_ActionBarLogo = 0x7f0c0092;
        public static final int Mint_ActionBarChevron = 0x7f0c0093;
        public static final int Mint_ActionBarTitle = 0x7f0c0094;
        public static final int Mint_ActionBarMessage = 0x7f0c020d;

        // ---- Buttons ----
        public static final int Mint_ButtonDividerHorizontal = 0x7f0c008c;
        public static final int Mint_ButtonGroup = 0x7f0c001b;
        public static final int Mint_ButtonGroup_MarginBottom = 0x7f0c001c;
        public static final int Mint_Button = 0x7f0c001d;
        public static final int Mint_Button_Gray = 0x7f0c001e;
        public static final int Mint_Button_Orange = 0x7f0c001f;
        public static final int Mint_Button_Blue = 0x7f0c0020;
        public static final int Mint_Button_Done = 0x7f0c0021;
        public static final int Mint_Button_Small = 0x7f0c0022;
        public static final int Mint_Button_Small_Gray = 0x7f0c0023;
        public static final int Mint_Button_Small_Orange = 0x7f0c0024;
        public static final int Mint_Button_Small_Done = 0x7f0c0026;

        // ---- Bar chart ----
        public static final int Mint_BarChart = 0x7f0c0068;
        public static final int Mint_BarChart_Min = 0x7f0c0069;
        public static final int Mint_BarChartLegend = 0x7f0c006a;
        public static final int Mint_BarChartLegendColor = 0x7f0c006b;
        public static final int Mint_BarChartLegendText = 0x7f0c006c;

        // ---- Fine print ----
        public static final int Mint_FinePrint = 0x7f0c006d;
        public static final int Mint_FinePrint_Small_Left = 0x7f0c006e;

        public static final int Mint_DottedLine = 0x7f0c000b;

        // ---- Card ----
        public static final int Mint_CardScreenRoot = 0x7f0c0044;
        public static final int Mint_CardBaseLayout = 0x7f0c0045;
        public static final int Mint_CardTitle = 0x7f0c0047;
        public static final int Mint_CardParentLayout = 0x7f0c0046;
        public static final int Mint_CardImage = 0x7f0c004a;
        public static final int Mint_CardMenu = 0x7f0c0049;
        public static final int Mint_CardHeadline = 0x7f0c004b;
        public static final int Mint_CardSubtext = 0x7f0c004c;
        public static final int Mint_CardAction = 0x7f0c004d;
        public static final int Mint_CardSectionVert = 0x7f0c004e;
        public static final int Mint_CardSectionHorz = 0x7f0c004f;
        public static final int Mint_CardBodySection = 0x7f0c0050;
        public static final int Mint_CardSubTitle = 0x7f0c0051;
        public static final int Mint_CardContentText = 0x7f0c0052;
        public static final int Mint_CardContentSubText = 0x7f0c0053;
        public static final int Mint_CardFooterTitle = 0x7f0c0054;
        public static final int Mint_CardFooterText = 0x7f0c0055;
        public static final int Mint_CardVerticalLayout = 0x7f0c0056;

        // ---- Balance bar / category picker ----
        public static final int Mint_BalanceBarRoot = 0x7f0c00fc;
        public static final int Mint_BalanceBarAmount = 0x7f0c00fd;
        public static final int Mint_BalanceBarIcon = 0x7f0c00fe;
        public static final int Mint_CategoryPickerTitle = 0x7f0c00ff;
        public static final int Mint_CategoryPickerCategory = 0x7f0c0100;
        public static final int Mint_CategoryPickerAmount = 0x7f0c0101;
        public static final int Mint_CategoryArrow = 0x7f0c0128;

        // ---- Assets / debt ----
        public static final int Mint_AssetsLabel = 0x7f0c0185;
        public static final int Mint_AssetsValue = 0x7f0c0186;
        public static final int Mint_DebtLabel = 0x7f0c0187;
        public static final int Mint_DebtValue = 0x7f0c0188;

        // ---- Account list header ----
        public static final int Mint_AccountListParent = 0x7f0c016b;
        public static final int Mint_AccountListHeader = 0x7f0c016c;
        public static final int Mint_AccountListHeader_Icon = 0x7f0c016d;
        public static final int Mint_AccountListView_Summary = 0x7f0c016f;
        public static final int Mint_AccountListView = 0x7f0c016e;
        public static final int Mint_AccountListView_Host = 0x7f0c0170;
        public static final int Mint_AccountListView_Host_Summary = 0x7f0c0171;
        public static final int Mint_AccountListView_Outside = 0x7f0c0172;
        public static final int Mint_AccountListView_Outside_Summary = 0x7f0c0173;
        public static final int Mint_AccountListEmptyText = 0x7f0c0174;
        public static final int Mint_AccountListEmptyText_Host = 0x7f0c0175;
        public static final int Mint_AccountListEmptyText_Outside = 0x7f0c0176;

        // ---- Feed ----
        public static final int Mint_FeedRowIcon = 0x7f0c00f3;
        public static final int Mint_FeedRowBody = 0x7f0c00f4;
        public static final int Mint_FeedRowBody_IndependentPadding = 0x7f0c00f5;
        public static final int Mint_FeedRowTitle = 0x7f0c00f6;
        public static final int Mint_FeedRowSubtitle = 0x7f0c00f7;
        public static final int Mint_FeedRowActionContainer = 0x7f0c00f8;
        public static final int Mint_FeedRowActionContainer_IndependentPadding = 0x7f0c00f9;
        public static final int Mint_FeedRowAction = 0x7f0c00fa;
        public static final int Mint_FeedZeroParent = 0x7f0c0210;
        public static final int Mint_FeedZeroSmiley = 0x7f0c0211;
        public static final int Mint_FeedZeroText = 0x7f0c0212;
        public static final int Mint_FeedBannerRoot = 0x7f0c020e;
        public static final int Mint_FeedBannerText = 0x7f0c020f;

        // ---- Account list row ----
        public static final int Mint_AccountRowTitle = 0x7f0c017b;
        public static final int Mint_AccountRowSubtitle = 0x7f0c017c;
        public static final int Mint_AccountRowAmount = 0x7f0c017d;
        public static final int Mint_AccountRowDate = 0x7f0c017e;
        public static final int Mint_AccountRowAllTitle = 0x7f0c017f;
        public static final int Mint_AccountRowAllSubtitle = 0x7f0c0180;
        public static final int Mint_AccountRowAllAmount = 0x7f0c0181;
        public static final int Mint_AccountTypeRowTitle = 0x7f0c0182;
        public static final int Mint_AccountTypeRowAmount = 0x7f0c0183;

        // ---- Account banner ----
        public static final int Mint_AccountBannerParent = 0x7f0c0177;
        public static final int Mint_AccountBannerText = 0x7f0c0178;
        public static final int Mint_AccountBannerLeft = 0x7f0c0179;
        public static final int Mint_AccountBannerRight = 0x7f0c017a;

        // ---- Account error ----
        public static final int Mint_AccountErrorRowRoot = 0x7f0c018c;
        public static final int Mint_AccountErrorRowText = 0x7f0c018d;
        public static final int Mint_AccountErrorRowIcon = 0x7f0c018e;

        // ---- FI list ----
        public static final int Mint_FiChoice = 0x7f0c018f;
        public static final int Mint_FiListMore = 0x7f0c0190;
        public static final int Mint_FiListSearching = 0x7f0c0191;
        public static final int Mint_FiListProgress = 0x7f0c0192;
        public static final int Mint_FiSummaryAdd = 0x7f0c0193;
        public static final int Mint_FiSection1 = 0x7f0c0194;
        public static final int Mint_FiSection2 = 0x7f0c0195;
        public static final int Mint_FiSectionRow = 0x7f0c0196;
        public static final int Mint_FiSectionErrorHeadline = 0x7f0c0197;
        public static final int Mint_FiSectionInfoBg = 0x7f0c0198;
        public static final int Mint_FiSectionInfoText = 0x7f0c0199;
        public static final int Mint_FiSectionAccountIcon = 0x7f0c019a;
        public static final int Mint_FiSectionAccountName = 0x7f0c019b;
        public static final int Mint_FiSectionAccountBalance = 0x7f0c019c;
        public static final int Mint_FiSectionAlert = 0x7f0c019d;

        // ---- FI detail ----
        public static final int Mint_FiDetailParent = 0x7f0c019e;
        public static final int Mint_FiDetailRow = 0x7f0c019f;
        public static final int Mint_FiDetailLogo = 0x7f0c01a0;
        public static final int Mint_FiDetailName = 0x7f0c01a1;
        public static final int Mint_FiDetailUpdated = 0x7f0c01a2;
        public static final int Mint_FiDetailLabel = 0x7f0c01a3;
        public static final int Mint_FiDetailValue = 0x7f0c01a4;
        public static final int Mint_FiDetailButton = 0x7f0c01a5;
        public static final int Mint_FiBag = 0x7f0c01a6;
        public static final int Mint_FiParent = 0x7f0c01a7;
        public static final int Mint_FiLabel = 0x7f0c01a8;
        public static final int Mint_FiText = 0x7f0c01a9;
        public static final int Mint_FiTitle = 0x7f0c01aa;
        public static final int Mint_AcctDetailLabel = 0x7f0c01ab;
        public static final int Mint_AcctDetailValue = 0x7f0c01ac;
        public static final int Mint_AddAccountDivider = 0x7f0c01ad;
        public static final int Mint_AddAccountSecurityParent = 0x7f0c01ae;
        public static final int Mint_AddAccountSecurityParent_Recipe1 = 0x7f0c01af;
        public static final int Mint_AddAccountSecurityParent_Recipe2 = 0x7f0c01b0;
        public static final int Mint_AddAccountSecurityParent_Recipe3 = 0x7f0c01b1;
        public static final int Mint_AddAccountSecurityImage = 0x7f0c01b2;
        public static final int Mint_AddAccountSecurityImage_Recipe1 = 0x7f0c01b3;
        public static final int Mint_AddAccountSecurityImage_Recipe2 = 0x7f0c01b4;
        public static final int Mint_AddAccountSecurityImage_Recipe3 = 0x7f0c01b5;
        public static final int Mint_AddAccountSecurityText = 0x7f0c01b6;
        public static final int Mint_AddAccountSecurityText_Recipe1 = 0x7f0c01b7;
        public static final int Mint_AddAccountSecurityText_Recipe2 = 0x7f0c01b8;
        public static final int Mint_AddAccountSecurityText_Recipe3 = 0x7f0c01b9;
        public static final int Mint_AddAccountSecurityLine = 0x7f0c01ba;
        public static final int Mint_AddAccountSecurityDivider = 0x7f0c01bb;
        public static final int Mint_AddAccountButton = 0x7f0c01bc;

        public static final int Mint_BlabbyText = 0x7f0c01c1;

        // ---- Credit registration ----
        public static final int Mint_CreditScoreTipsDots = 0x7f0c01d2;
        public static final int Mint_CMRegFields = 0x7f0c01d4;
        public static final int Mint_CMRegFields_Alpha = 0x7f0c01d5;
        public static final int Mint_CMRegFields_Number = 0x7f0c01d6;
        public static final int Mint_CMRegFields_DOB = 0x7f0c01d7;
        public static final int Mint_CMRegFields_Alpha_State = 0x7f0c01d8;
        public static final int Mint_CMRegFields_Number_Ssn = 0x7f0c01d9;
        public static final int Mint_CMReg_ContinueButtonOrange = 0x7f0c01da;
        public static final int Mint_CMReg_SecurityIcon = 0x7f0c01db;
        public static final int Mint_CMReg_SecurityText = 0x7f0c01dc;
        public static final int Mint_CMReg_Disclaimer_FilledBar = 0x7f0c01dd;
        public static final int Mint_CMReg_Ques = 0x7f0c01de;
        public static final int Mint_CMReg_Ques_AnswerGroup = 0x7f0c01df;
        public static final int Mint_CMReg_Ques_Prompt = 0x7f0c01e0;
        public static final int Mint_CMReg_Ques_GetScoreButton = 0x7f0c01e1;
        public static final int Mint_CMReg_Ques_Terms = 0x7f0c01e2;
        public static final int Mint_CMRegLabels = 0x7f0c01d3;

        public static final int Mint_CreditLearnMoreScale = 0x7f0c01ee;

        public static final int Mint_FeedbackSpinner = 0x7f0c01e7;

        // ---- Dialog ----
        public static final int Mint_DialogRoot = 0x7f0c006f;
        public static final int Mint_DialogParent = 0x7f0c0070;
        public static final int Mint_DialogText = 0x7f0c0071;
        public static final int Mint_DialogText_Edit = 0x7f0c0072;

        // ---- Misc ----
        public static final int Mint_AttachSymbolStyle = 0x7f0c0126;

        public static final int Mint_Feedback_Tv = 0x7f0c01e4;
        public static final int Mint_Feedback_Et = 0x7f0c01e5;
        public static final int Mint_FeedbackTitle = 0x7f0c01e3;

        public static final int Mint_CreditScoreFeedback_Padding = 0x7f0c01e6;

        public static final int Mint_DialogButtonGroup = 0x7f0c007b;
        public static final int Mint_DialogDivider = 0x7f0c0073;
        public static final int Mint_DialogList = 0x7f0c0074;
        public static final int Mint_DialogListItem = 0x7f0c0075;
        public static final int Mint_DialogListItemParent = 0x7f0c0076;
        public static final int Mint_DialogListItemEmpty = 0x7f0c0077;
        public static final int Mint_DialogListItemText = 0x7f0c0078;
        public static final int Mint_DialogListItemText_Main = 0x7f0c0079;
        public static final int Mint_DialogListItemText_Right = 0x7f0c007a;

        // ---- Credit ----
        public static final int Mint_HeaderTitle = 0x7f0c020b;
        public static final int Mint_CreditScoreTipsText = 0x7f0c01f2;
        public static final int Mint_CreditScoreTipsHeader = 0x7f0c01f3;
        public static final int Mint_CreditOverview = 0x7f0c01f4;
        public static final int Mint_CreditOverview_BetaText = 0x7f0c01f5;
        public static final int Mint_CreditOverview_RegPrompt = 0x7f0c01f6;
        public static final int Mint_CreditOverview_ViewPrompt = 0x7f0c01f7;
        public static final int Mint_CreditOverview_ViewTitle = 0x7f0c01f8;
        public static final int Mint_CreditScoreTipsCarousel = 0x7f0c01e9;

        public static final int Mint_CreditUtilRingStyle = 0x7f0c01e8;
        public static final int Mint_CreditScoreContainer = 0x7f0c01ea;
        public static final int Mint_CreditScoreText = 0x7f0c01eb;
        public static final int Mint_CreditScoreSubText = 0x7f0c01ec;

        public static final int Mint_CreditScoreScale = 0x7f0c01ed;

        public static final int Mint_CreditEquifaxIcon = 0x7f0c01f0;
        public static final int Mint_CreditContactText = 0x7f0c01f1;


        // ---- Date picker ----
        public static final int Mint_DateDialogPicker = 0x7f0c012a;
        public static final int Mint_DatePickerParent = 0x7f0c012b;

        // ---- Budget ----
        public static final int Mint_BudgetRowRoot = 0x7f0c0155;
        public static final int Mint_BudgetRowRoot_Overall = 0x7f0c0156;
        public static final int Mint_BudgetRowTitle = 0x7f0c0157;
        public static final int Mint_BudgetRowOverallTitle = 0x7f0c0158;
        public static final int Mint_BudgetRowAmount = 0x7f0c0159;
        public static final int Mint_BudgetRowEdit = 0x7f0c015b;
        public static final int Mint_BudgetRowLeft = 0x7f0c015a;
        public static final int Mint_BudgetEditorDescription = 0x7f0c015c;
        public static final int Mint_BudgetEditorChart = 0x7f0c015d;
        public static final int Mint_BudgetEditorHint = 0x7f0c015e;
        public static final int Mint_BudgetEditorButton = 0x7f0c015f;
        public static final int Mint_BudgetEditorButton_Done = 0x7f0c0160;
        public static final int Mint_BudgetEditorValueGroup = 0x7f0c0161;
        public static final int Mint_BudgetEditorValueLine = 0x7f0c0162;
        public static final int Mint_BudgetEditorValueSubgroup = 0x7f0c0163;
        public static final int Mint_BudgetEditorValueLabel = 0x7f0c0164;
        public static final int Mint_BudgetEditorValueText = 0x7f0c0165;
        public static final int Mint_BudgetDragRoot = 0x7f0c0166;
        public static final int Mint_BudgetDragLabel = 0x7f0c0167;
        public static final int Mint_BudgetDragValue = 0x7f0c0168;
        public static final int Mint_BudgetSetValueEdit = 0x7f0c016a;
        public static final int Mint_BudgetSetValueLabel = 0x7f0c0169;
        public static final int Mint_BudgetViewerDivider = 0x7f0c0153;
        public static final int Mint_BudgetViewerNoBudgets = 0x7f0c0154;
        public static final int Mint_BudgetViewerOverall = 0x7f0c0152;
        public static final int Mint_CoachRoot = 0x7f0c007c;
        public static final int Mint_CoachParent = 0x7f0c007d;
        public static final int Mint_CoachRow = 0x7f0c007e;
        public static final int Mint_CoachText = 0x7f0c007f;
        public static final int Mint_CoachIcon = 0x7f0c0080;
        public static final int Mint_CoachArrow = 0x7f0c0081;
        public static final int Mint_CoachArrow_Up = 0x7f0c0082;
        public static final int Mint_CoachArrow_Down = 0x7f0c0083;
        public static final int Mint_CoachArrow_Up_Dummy = 0x7f0c0084;
        public static final int Mint_BudgetRowAmountParent = 0x7f0c023e;
        public static final int Mint_CashComment = 0x7f0c0150;
        public static final int Mint_BudgetViewerRoot = 0x7f0c0237;
        public static final int Mint_BudgetViewerTitleParent = 0x7f0c0238;
        public static final int Mint_BudgetViewerTitle = 0x7f0c0239;
        public static final int Mint_BudgetViewerDate = 0x7f0c023a;
        public static final int Mint_BudgetViewerAdd = 0x7f0c023b;
        public static final int Mint_BudgetViewerToday = 0x7f0c023c;
        public static final int Mint_BudgetViewerTodayLine = 0x7f0c023d;

        // ---- Filled bar ----
        public static final int Mint_FilledBarTodayText = 0x7f0c0061;
        public static final int Mint_FilledBarTodayLine = 0x7f0c0060;
        public static final int Mint_FilledBarDetails = 0x7f0c005f;
        public static final int Mint_FilledBarFill = 0x7f0c005e;
        public static final int Mint_FilledBarChannel = 0x7f0c005c;
        public static final int Mint_FilledBarChannel_Shadow = 0x7f0c005d;


        // ---- Inspector ----
        public static final int Mint_InspectorMain = 0x7f0c00dc;
        public static final int Mint_InspectorBody = 0x7f0c00dd;
        public static final int Mint_InspectorDivider = 0x7f0c00de;
        public static final int Mint_InspectorDivider_Horz = 0x7f0c00df;
        public static final int Mint_InspectorDivider_Vert = 0x7f0c00e0;
        public static final int Mint_InspectorAmount = 0x7f0c00e8;
        public static final int Mint_InspectorNav = 0x7f0c00e3;
        public static final int Mint_InspectorNav_Previous = 0x7f0c00e4;
        public static final int Mint_InspectorNav_Next = 0x7f0c00e5;
        public static final int Mint_InspectorDetails = 0x7f0c00ed;
        public static final int Mint_InspectorNetIncTable = 0x7f0c00ee;
        public static final int Mint_InspectorNetIncomeDetails = 0x7f0c00f0;
    }
}
