package org.draberio.ofis;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int web = 2131231260;
        public static int typeIcon = 2131231241;
        public static int typeTile = 2131231243;
        public static int typeTitle = 2131231244;
        public static int typeSubtitle = 2131231242;
        public static int typeChip = 2131231240;
        public static int formulaBar = 2131230937;
        public static int introCard = 2131230973;
        public static int btnDismissIntro = 2131230826;
        public static int formulaName = 2131230940;
        public static int formulaFx = 2131230938;
        public static int formulaInput = 2131230939;
        public static int sheet = 2131231149;
        public static int btnCloseSheet = 2131230825;
        public static int sheetTitle = 2131231150;
        public static int cardYazi = 2131230839;
        public static int cardTablo = 2131230838;
        public static int cardSunum = 2131230837;
        public static int emptyRecent = 2131230914;
        public static int recentList = 2131231114;
        public static int btnSave = 2131230831;
        public static int meta = 2131231018;
        public static int title = 2131231222;
        public static int editor = 2131230911;
        public static int pdfPages = 2131231101;
        public static int slides = 2131231162;
        public static int progress = 2131231109;
        public static int btnAbout = 2131230822;
        public static int btnNew = 2131230829;
        public static int btnOpen = 2131230830;
        public static int btnEdit = 2131230827;
        public static int btnBack = 2131230824;
        public static int btnAddSlide = 2131230823;
        public static int slideTitle = 2131231161;
        public static int slideBody = 2131231159;
        public static int slideLabel = 2131231160;
        public static int page = 2131231092;
        public static int aboutBody = 2131230734;
        public static int btnUpdate = 2131230832;
        public static int infoStrip = 2131230970;
        public static int infoStripText = 2131230972;
        public static int infoStripClose = 2131230971;
        public static int btnMore = 2131230828;
        public static int name = 2131231052;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427358;
        public static int activity_editor = 2131427357;
        public static int activity_slide_editor = 2131427359;
        public static int activity_viewer = 2131427361;
        public static int activity_table_editor = 2131427360;
        public static int activity_about = 2131427356;
        public static int item_document_type = 2131427380;
        public static int item_pdf_page = 2131427381;
        public static int item_slide = 2131427383;
        public static int view_info_strip = 2131427446;
        public static int item_recent = 2131427382;
        public static int sheet_new_document = 2131427444;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689504;
        public static int son_dosyalar = 2131689677;
        public static int hakkinda = 2131689545;
        public static int indir_sayfasini_ac = 2131689549;
        public static int yeni_sunum = 2131689693;
        public static int tur_yazi_aciklama = 2131689687;
        public static int tur_yazi_alt = 2131689688;
        public static int tur_tablo_aciklama = 2131689685;
        public static int tur_tablo_alt = 2131689686;
        public static int tur_sunum_aciklama = 2131689683;
        public static int tur_sunum_alt = 2131689684;
        public static int baslik_yazi = 2131689509;
        public static int baslik_tablo = 2131689508;
        public static int baslik_sunum = 2131689507;
        public static int baslik_cizim = 2131689506;
        public static int son_ipucu = 2131689678;
        public static int duzen_uyari = 2131689531;
        public static int tablo_uyari = 2131689682;
        public static int sunum_uyari = 2131689680;
        public static int acilamadi = 2131689500;
        public static int kaydedildi = 2131689552;
        public static int docx_olarak = 2131689530;
        public static int xlsx_olarak = 2131689690;
        public static int csv_olarak = 2131689528;
        public static int txt_olarak = 2131689689;
        public static int kaydet = 2131689554;
        public static int hucre_adi = 2131689547;
        public static int fx_etiket = 2131689538;
        public static int fx_alani = 2131689537;
        public static int kaydedilemedi = 2131689553;
        public static int satir_ekle = 2131689665;
        public static int sutun_ekle = 2131689681;
        public static int ac = 2131689499;
        public static int slayt_baslik = 2131689673;
        public static int slayt_metin = 2131689675;
        public static int slayt_ekle = 2131689674;
        public static int slayt_n = 2131689676;
        public static int yeni_yazi = 2131689697;
        public static int yeni_tablo = 2131689696;
        public static int geri_al = 2131689539;
        public static int yeni_belge = 2131689691;
        public static int bos_son = 2131689510;
        public static int daha_fazla = 2131689529;
        public static int paylas = 2131689664;
        public static int listeden_kaldir = 2131689555;
        public static int kapat = 2131689551;
        public static int os_notu = 2131689658;
        public static int android_sinir = 2131689501;
        public static int android_sinir_kapat = 2131689502;
        public static int yeni_surum_var = 2131689695;
        public static int simdi_kur = 2131689672;
        public static int yeni_surum_soru = 2131689694;
        public static int guncellemeyi_denetle = 2131689544;
        public static int yeni_belge_baslik = 2131689692;
        public static int guncelle_guncel = 2131689541;
        public static int guncelle_indiriliyor = 2131689542;
        public static int guncelle_alınamadı = 2131689540;
        public static int guncelle_iptal = 2131689543;
        public static int listeden_kaldir_soru = 2131689556;
        public static int listeden_kaldirildi = 2131689557;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
        public static int locales_config = 2131886081;
        public static int network_security_config = 2131886082;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_chip = 2131165306;
        public static int bg_chip_round = 2131165307;
        public static int bg_tile_yazi = 2131165312;
        public static int bg_tile_tablo = 2131165311;
        public static int bg_tile_sunum = 2131165310;
        public static int ic_new_doc = 2131165351;
        public static int ic_open_doc = 2131165353;
        public static int ic_info = 2131165338;
        public static int ic_save = 2131165354;
        public static int ic_add = 2131165326;
        public static int ic_more = 2131165346;
        public static int ic_close = 2131165336;
        public static int bg_formula_bar = 2131165308;
        public static int bg_cell_name = 2131165305;
        public static int bg_sheet_handle = 2131165309;
        public static int ic_type_yazi = 2131165358;
        public static int ic_type_tablo = 2131165357;
        public static int ic_type_sunum = 2131165356;
        public static int ic_close_ink = 2131165337;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int ic_launcher_monochrome = 2131165342;
        public static int ic_ofis_amblem = 2131165352;
    }

    public static final class color {
        private color() {}
        public static int ofis_green = 2131034894;
        public static int ofis_green_press = 2131034896;
        public static int ofis_green_container = 2131034895;
        public static int on_gold = 2131034898;
        public static int ofis_green_ripple = 2131034897;
        public static int paper = 2131034904;
        public static int ink = 2131034233;
        public static int mute = 2131034891;
        public static int ivory = 2131034234;
        public static int ivory_dim = 2131034235;
        public static int line = 2131034236;
        public static int gold = 2131034217;
        public static int chip_yazi = 2131034168;
        public static int chip_tablo = 2131034167;
        public static int chip_sunum = 2131034166;
        public static int chip_cizim = 2131034164;
        public static int chip_pdf = 2131034165;
        public static int chip_belge = 2131034163;
        public static int accent_yazi = 2131034141;
        public static int accent_tablo = 2131034140;
        public static int accent_sunum = 2131034139;
        public static int green_bar = 2131034221;
        public static int red = 2131034913;
        public static int grid_line = 2131034226;
        public static int formula_bar_bg = 2131034216;
        public static int cell_selection = 2131034162;
        public static int header_bg = 2131034227;
        public static int header_selected = 2131034228;
        public static int header_text = 2131034229;
        public static int green_lift = 2131034223;
        public static int green_deep = 2131034222;
        public static int green_mid = 2131034224;
        public static int green_press = 2131034225;
        public static int gold_light = 2131034218;
        public static int gold_press = 2131034219;
        public static int gold_ripple = 2131034220;
        public static int red_dark = 2131034914;
        public static int cream = 2131034169;
        public static int page_backdrop = 2131034899;
        public static int page_text = 2131034902;
        public static int page_muted = 2131034901;
        public static int page_hint = 2131034900;
        public static int page_white = 2131034903;
        public static int info_strip_bg = 2131034232;
        public static int sheet_handle = 2131034921;
    }

    public static final class dimen {
        private dimen() {}
        public static int page_margin = 2131100451;
        public static int item_gap = 2131099806;
        public static int col_header_height = 2131099737;
        public static int row_header_width = 2131100452;
        public static int cell_width = 2131099735;
        public static int cell_height = 2131099734;
        public static int page_inset = 2131100450;
        public static int page_gap = 2131100449;
        public static int button_gap = 2131099730;
        public static int page_elevation = 2131100448;
    }

    public static final class style {
        private style() {}
        public static int Theme_DrabeRioOfis = 2131755638;
        public static int ThemeOverlay_DrabeRioOfis_Dialog = 2131755754;
        public static int ThemeOverlay_DrabeRioOfis_BottomSheet = 2131755753;
        public static int Widget_DrabeRioOfis_Button_Primary = 2131756142;
        public static int Widget_DrabeRioOfis_Button_TextGold = 2131756143;
        public static int Widget_DrabeRioOfis_Button_Outlined = 2131756141;
        public static int Widget_DrabeRioOfis_Alert = 2131756139;
        public static int Widget_DrabeRioOfis_BottomSheet = 2131756140;
        public static int Shape_DrabeRioOfis_Dialog = 2131755349;
        public static int Shape_DrabeRioOfis_Sheet = 2131755350;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
}
