package com.welremex.Smartheart;

public final class R {
    public static final class anim {
        public static final int spin=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int acoustic_icon=0x7f020000;
        public static final int acoustic_splash=0x7f020001;
        public static final int busy=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int slow_connection_text_shape=0x7f020005;
        public static final int splash=0x7f020006;
        public static final int splash_de=0x7f020007;
        public static final int splash_he_il=0x7f020008;
        public static final int splash_ja_jp=0x7f020009;
        public static final int splash_old=0x7f02000a;
        public static final int splash_zh=0x7f02000b;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f080000;
        public static final int LinearLayout02=0x7f080005;
        public static final int TextView01=0x7f080001;
        public static final int btnClearScreen=0x7f080002;
        public static final int btnGetConfig=0x7f080008;
        public static final int btnGetECG=0x7f08000a;
        public static final int btnGetElectrod=0x7f080009;
        public static final int btnGetPace=0x7f08000b;
        public static final int btnInit=0x7f080007;
        public static final int btnKillSession=0x7f08000c;
        public static final int btnListen=0x7f080006;
        public static final int btnSetDeviceConfig=0x7f08000f;
        public static final int btnShutdownDevice=0x7f08000d;
        public static final int btnUpdateFirmware=0x7f08000e;
        public static final int inData=0x7f080004;
        public static final int llFirmwareUpdate=0x7f08001a;
        public static final int pbFirmwareUpdate=0x7f08001c;
        public static final int svScroll=0x7f080003;
        public static final int tblEcgProgress=0x7f080010;
        public static final int tvCh0=0x7f080011;
        public static final int tvCh1=0x7f080012;
        public static final int tvCh2=0x7f080013;
        public static final int tvCh3=0x7f080014;
        public static final int tvCh4=0x7f080015;
        public static final int tvCh5=0x7f080016;
        public static final int tvCh6=0x7f080017;
        public static final int tvCh7=0x7f080018;
        public static final int tvCh8=0x7f080019;
        public static final int tvFirmwareUpdatePercentage=0x7f08001d;
        public static final int tvFirmwareUpdateStatus=0x7f08001b;
    }
    public static final class layout {
        public static final int blank=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class raw {
        public static final int acoustic_ecg_recording_completed_en_us=0x7f060000;
        public static final int acoustic_ecg_recording_completed_he_il=0x7f060001;
        public static final int acoustic_ecg_recording_completed_zh=0x7f060002;
        public static final int ecg_recording_after_preview_de=0x7f060003;
        public static final int ecg_recording_after_preview_en_us=0x7f060004;
        public static final int ecg_recording_after_preview_he_il=0x7f060005;
        public static final int ecg_recording_after_preview_ja_jp=0x7f060006;
        public static final int ecg_recording_after_preview_zh=0x7f060007;
        public static final int ecg_recording_completed_de=0x7f060008;
        public static final int ecg_recording_completed_en_us=0x7f060009;
        public static final int ecg_recording_completed_he_il=0x7f06000a;
        public static final int ecg_recording_completed_ja_jp=0x7f06000b;
        public static final int ecg_recording_completed_pt=0x7f06000c;
        public static final int ecg_recording_completed_zh=0x7f06000d;
        public static final int ecg_recording_consumer_de=0x7f06000e;
        public static final int ecg_recording_consumer_en_us=0x7f06000f;
        public static final int ecg_recording_consumer_he_il=0x7f060010;
        public static final int ecg_recording_consumer_ja_jp=0x7f060011;
        public static final int ecg_recording_consumer_pt=0x7f060012;
        public static final int ecg_recording_consumer_zh=0x7f060013;
        public static final int ecg_recording_de=0x7f060014;
        public static final int ecg_recording_en_us=0x7f060015;
        public static final int ecg_recording_he_il=0x7f060016;
        public static final int ecg_recording_ja_jp=0x7f060017;
        public static final int ecg_recording_pt=0x7f060018;
        public static final int ecg_recording_zh=0x7f060019;
        public static final int gong=0x7f06001a;
    }
    public static final class string {
        public static final int acoustic_app_name=0x7f070001;
        public static final int app_name=0x7f070000;
    }
    public static final class xml {
        public static final int plugins=0x7f050000;
    }
}
