package zte.com.cn.numberlocator;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int black=0x7f020009;
        public static final int btn_clear_normal=0x7f020000;
        public static final int btn_clear_pressed=0x7f020001;
        public static final int clear_button=0x7f020002;
        public static final int darkgray=0x7f020007;
        public static final int gray=0x7f020008;
        public static final int ic_button_contacts=0x7f020003;
        public static final int ic_dialog_call=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int input_box=0x7f020006;
        public static final int white=0x7f02000a;
    }
    public static final class id {
        public static final int ClearButton=0x7f080005;
        public static final int ItemText=0x7f080002;
        public static final int ItemTitle=0x7f080001;
        public static final int ListViewlocator=0x7f080006;
        public static final int MyListItem=0x7f080000;
        public static final int NumInput=0x7f080003;
        public static final int RelativeLayout01=0x7f080009;
        public static final int TextAreacode=0x7f08000d;
        public static final int TextCityname=0x7f08000c;
        public static final int TextPhonenum=0x7f08000b;
        public static final int TextViewNum=0x7f08000a;
        public static final int edit_container=0x7f08000f;
        public static final int error_number=0x7f080004;
        public static final int lawText=0x7f080008;
        public static final int lawinfo=0x7f080007;
        public static final int number_field=0x7f08000e;
        public static final int select_contact=0x7f080010;
    }
    public static final class layout {
        public static final int listitem=0x7f030000;
        public static final int listmain=0x7f030001;
        public static final int main=0x7f030002;
        public static final int pref_dialog_editphonenumber=0x7f030003;
    }
    public static final class raw {
        public static final int location_db=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int areacode=0x7f060005;
        public static final int cardtype=0x7f060003;
        public static final int change_num=0x7f060014;
        public static final int cityname=0x7f060004;
        public static final int clear=0x7f060002;
        public static final int disable=0x7f060013;
        public static final int dlg_ip_num=0x7f06000f;
        public static final int dlg_phone_num=0x7f06000d;
        public static final int download_failed=0x7f060027;
        public static final int download_no_sdcard_dlg_msg=0x7f060026;
        public static final int download_sdcard_busy_dlg_msg=0x7f060025;
        public static final int downloading_what=0x7f060022;
        public static final int enable=0x7f060012;
        public static final int errorPhone=0x7f060008;
        public static final int fixedPhone=0x7f060006;
        public static final int inputhinttext=0x7f060009;
        public static final int intlPhone=0x7f060007;
        public static final int ip_dial=0x7f060010;
        public static final int ip_dial_close=0x7f060016;
        public static final int ip_dial_open=0x7f060015;
        public static final int ip_num=0x7f06000e;
        public static final int ip_num_not_set_sum=0x7f06001b;
        public static final int ip_num_sum=0x7f06001c;
        public static final int lawinfo=0x7f06000a;
        public static final int nothing_to_be_updated=0x7f060023;
        public static final int open_ipdail_warning=0x7f06001d;
        public static final int phone_num=0x7f06000c;
        public static final int phone_num_not_set_sum=0x7f060019;
        public static final int phone_num_sum=0x7f06001a;
        public static final int phonenum=0x7f060001;
        public static final int selectContact=0x7f060011;
        public static final int smart_ip_dial=0x7f06000b;
        public static final int update_apk_reconfirm=0x7f060020;
        public static final int update_db=0x7f06001e;
        public static final int update_db_confirm=0x7f06001f;
        public static final int update_db_reconfirm=0x7f060021;
        public static final int update_success=0x7f060024;
        public static final int wrong_ip_number=0x7f060018;
        public static final int wrong_number=0x7f060017;
    }
    public static final class style {
        public static final int NumberLocationTheme=0x7f070000;
    }
    public static final class xml {
        public static final int my_ip_dial=0x7f040000;
    }
}
