package com.example.obsidianwebclipperforandroid;

public final class R {
    private R() {
    }

    public static final class id {
        public static int dragHandle = 2131296429;
        public static int tvTitle = 2131296765;
        public static int etTemplateName = 2131296449;
        public static int btnVarField = 2131296363;
        public static int btnSave = 2131296362;
        public static int btnAddSlot = 2131296356;
        public static int btnDeleteField = 2131296359;
        public static int btnGoSettings = 2131296361;
        public static int btnEdit = 2131296360;
        public static int tvTemplateName = 2131296764;
        public static int btnAddField = 2131296355;
        public static int btnDelete = 2131296358;
        public static int llTemplateButtons = 2131296512;
        public static int etFieldName = 2131296447;
        public static int btnChooseFolder = 2131296357;
        public static int rootLayout = 2131296642;
        public static int progressIndicator = 2131296627;
        public static int tvClipUrl = 2131296755;
        public static int tvUrl = 2131296766;
        public static int tvFieldTypeIcon = 2131296758;
        public static int toolbar = 2131296742;
        public static int tvFieldName = 2131296756;
        public static int llFields = 2131296511;
        public static int checkboxFieldValue = 2131296379;
        public static int switchEditBeforeSave = 2131296706;
        public static int cardTemplate = 2131296368;
        public static int tvPercent = 2131296760;
        public static int recyclerFields = 2131296634;
        public static int tvPopupIcon = 2131296761;
        public static int progressOverlay = 2131296628;
        public static int tvSavePath = 2131296763;
        public static int tvHowToTitle = 2131296759;
        public static int etFieldValue = 2131296448;
        public static int tvFieldType = 2131296757;
        public static int tvClipTitle = 2131296754;
        public static int action_info = 2131296318;
        public static int recyclerTemplates = 2131296635;
        public static int tvPopupName = 2131296762;

        private id() {
        }
    }

    public static final class style {
        public static int Theme_ObsidianWebClipperforAndroid = 2131886707;
        public static int Base_Theme_ObsidianWebClipperforAndroid = 2131886201;
        public static int App_CardView = 2131886091;

        private style() {
        }
    }

    public static final class layout {
        public static int item_template_edit_header = 2131492918;
        public static int activity_share_saving = 2131492895;
        public static int activity_clip_edit = 2131492892;
        public static int item_share_template = 2131492915;
        public static int item_frontmatter_field = 2131492914;
        public static int activity_template_edit = 2131492896;
        public static int item_type_popup = 2131492920;
        public static int item_template_slot = 2131492919;
        public static int item_clip_field = 2131492913;
        public static int item_template_edit_footer = 2131492917;
        public static int activity_main = 2131492893;
        public static int item_template = 2131492916;
        public static int activity_share = 2131492894;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131623936;

        private menu() {
        }
    }

    public static final class font {
        public static int material_icons = 2131230720;

        private font() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2132017153;
        public static int backup_rules = 2132017152;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int bg_slot_empty = 2131165310;
        public static int ic_info = 2131165334;
        public static int bg_field_type_badge = 2131165307;
        public static int ic_back = 2131165325;
        public static int bg_save_footer = 2131165309;
        public static int bg_icon_button = 2131165308;
        public static int bg_field_input = 2131165306;
        public static int bg_clip_badge = 2131165305;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class color {
        public static int obsidian_page_bg = 2131034835;
        public static int black = 2131034145;
        public static int obsidian_primary = 2131034836;
        public static int white = 2131034860;
        public static int obsidian_text = 2131034837;
        public static int obsidian_card = 2131034834;

        private color() {
        }
    }
}
