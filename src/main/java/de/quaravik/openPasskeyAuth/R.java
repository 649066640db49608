package de.quaravik.openPasskeyAuth;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int reply_entries = 0x7f030005;

    public static int reply_values = 0x7f030006;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f060022;

    public static int ic_launcher_background = 0x7f060066;

    public static int purple_200 = 0x7f060300;

    public static int purple_500 = 0x7f060301;

    public static int purple_700 = 0x7f060302;

    public static int teal_200 = 0x7f06030f;

    public static int teal_700 = 0x7f060310;

    public static int white = 0x7f060315;
  }

  public static final class drawable {
    private drawable() {}

    public static int bitmap = 0x7f080267;

    public static int hwsecurity_bottom_sheet_rounded_corners_dark = 0x7f080278;

    public static int ic_launcher_foreground = 0x7f080295;

    public static int messages = 0x7f0802bc;

    public static int sync = 0x7f0802f1;
  }

  public static final class id {
    private id() {}

    public static int linearLayout = 0x7f090129;
  }

  public static final class layout {
    private layout() {}

    public static int main_activity = 0x7f0c0041;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int additional_settings_title = 0x7f10001b;

    public static int allow_editing_all_entries = 0x7f10001c;

    public static int allow_keyboard = 0x7f10001d;

    public static int allow_keyboard_explanation = 0x7f10001e;

    public static int allow_screenshot = 0x7f10001f;

    public static int allow_screenshot_explanation = 0x7f100020;

    public static int app_information = 0x7f100024;

    public static int app_lock_description = 0x7f100025;

    public static int app_lock_title = 0x7f100026;

    public static int app_name = 0x7f100027;

    public static int app_subtitle = 0x7f100028;

    public static int ask_for_strong_box_key = 0x7f10002a;

    public static int ask_for_strong_box_key_description = 0x7f10002b;

    public static int back = 0x7f10002d;

    public static int cancel = 0x7f10003b;

    public static int configuration_header = 0x7f100042;

    public static int create_in_keystore = 0x7f100045;

    public static int create_in_strongbox = 0x7f100046;

    public static int create_passkey_for = 0x7f100047;

    public static int create_strong_box_key = 0x7f100048;

    public static int create_strong_box_key_description = 0x7f100049;

    public static int create_strong_box_not_available = 0x7f10004a;

    public static int create_strong_box_not_available_description = 0x7f10004b;

    public static int credential_data = 0x7f10004c;

    public static int delete = 0x7f100050;

    public static int delete_confirmation_dialog_title = 0x7f100051;

    public static int delete_key = 0x7f100052;

    public static int delete_question = 0x7f100053;

    public static int edit_key_description = 0x7f100055;

    public static int error_in_passkey_creation = 0x7f100058;

    public static int error_in_passkey_creation_description = 0x7f100059;

    public static int error_unlocking = 0x7f10005a;

    public static int experimental_hardware_key = 0x7f10005c;

    public static int experimental_hardware_key_explanation = 0x7f10005d;

    public static int hw_security = 0x7f10006c;

    public static int hw_security_description = 0x7f10006d;

    public static int hw_security_description_forked = 0x7f10006e;

    public static int info_activity_name = 0x7f1000aa;

    public static int key_description = 0x7f1000ac;

    public static int key_description_prompting = 0x7f1000ad;

    public static int key_entry_header = 0x7f1000ae;

    public static int key_id = 0x7f1000af;

    public static int key_software = 0x7f1000b0;

    public static int key_strong_box = 0x7f1000b1;

    public static int key_trusted = 0x7f1000b2;

    public static int key_unknown = 0x7f1000b3;

    public static int key_url = 0x7f1000b4;

    public static int license = 0x7f1000b5;

    public static int license_description = 0x7f1000b6;

    public static int license_name = 0x7f1000b7;

    public static int lock = 0x7f1000b8;

    public static int my_credential_manager = 0x7f100157;

    public static int my_credential_manager_description = 0x7f100158;

    public static int options = 0x7f10015c;

    public static int passkeys = 0x7f10015d;

    public static int reorder = 0x7f100166;

    public static int reply_title = 0x7f100167;

    public static int retry = 0x7f100168;

    public static int save = 0x7f100169;

    public static int scramble_pin = 0x7f10016a;

    public static int scramble_pin_explanation = 0x7f10016b;

    public static int security_settings_title = 0x7f100170;

    public static int security_status = 0x7f100171;

    public static int service_name = 0x7f100173;

    public static int setup = 0x7f100174;

    public static int setup_credman = 0x7f100175;

    public static int setup_steps = 0x7f100176;

    public static int signature_title = 0x7f100179;

    public static int source_code = 0x7f10017b;

    public static int source_code_description = 0x7f10017c;

    public static int strong_box_key = 0x7f100181;

    public static int strong_box_key_description = 0x7f100182;

    public static int this_apps_source_code = 0x7f100187;

    public static int title_activity_authenticate = 0x7f100188;

    public static int title_activity_edit_credential = 0x7f100189;

    public static int title_activity_get_credential = 0x7f10018a;

    public static int title_activity_main = 0x7f10018b;

    public static int title_activity_settings = 0x7f10018c;

    public static int unlock = 0x7f10018f;

    public static int use_passkey_for = 0x7f100190;

    public static int use_screen_lock = 0x7f100191;

    public static int used_projects = 0x7f100192;

    public static int used_projects_description = 0x7f100193;
  }

  public static final class style {
    private style() {}

    public static int HwSecurity_BaseDialog = 0x7f110128;

    public static int HwSecurity_Dialog = 0x7f110129;

    public static int HwSecurity_Dialog_Modal = 0x7f11012a;

    public static int HwSecurity_Dialog_PinButton = 0x7f11012b;

    public static int HwSecurity_Dialog_PinButton_Icon = 0x7f11012c;

    public static int HwSecurity_Dialog_TextButton = 0x7f11012d;

    public static int Theme_OpenPasskeyAuth = 0x7f11029f;

    public static int Theme_OpenPasskeyAuth_AppBarOverlay = 0x7f1102a0;

    public static int Theme_OpenPasskeyAuth_NoActionBar = 0x7f1102a1;

    public static int Theme_OpenPasskeyAuth_PopupOverlay = 0x7f1102a2;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int provider = 0x7f130003;
  }
}
