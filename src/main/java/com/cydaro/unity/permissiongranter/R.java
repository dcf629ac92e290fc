package com.cydaro.unity.permissiongranter;

public final class R {
    private R() {}
    public static final class string
    { public static final int app_name = 0x7f0a0000; 
    public static final int status_bar_notification_info_overflow = 0x7f0a001f; 
    private string() {} }
    public static final class layout { public static final int notification_template_part_chronometer = 0x7f080006; 
    public static final int notification_template_part_time = 0x7f080007; 
    private layout() {} }
    public static final class integer { public static final int status_bar_notification_info_maxnum = 0x7f070001; 
    private integer() {} }
    public static final class id { public static final int action_divider = 0x7f060001; 
    public static final int chronometer = 0x7f060014; 
    public static final int end = 0x7f060018; 
    public static final int icon = 0x7f06001d; 
    public static final int info = 0x7f060020; 
    public static final int line1 = 0x7f060024; 
    public static final int line3 = 0x7f060025; 
    public static final int none = 0x7f060026; 
    public static final int normal = 0x7f060027; 
    public static final int text = 0x7f060033; 
    public static final int text2 = 0x7f060034; 
    public static final int time = 0x7f060035; 
    public static final int title = 0x7f060036; 
    private id() {} }
    public static final class drawable { public static final int notification_template_icon_bg = 0x7f050021; 
    private drawable() {} }
    public static final class dimen { public static final int notification_large_icon_height = 0x7f04000d; 
    public static final int notification_large_icon_width = 0x7f04000e; 
    public static final int notification_subtext_size = 0x7f040015; 
    private dimen() {} }
    public static final class color { public static final int ripple_material_light = 0x7f030012; 
    public static final int secondary_text_default_material_light = 0x7f030013; 
    private color() {} }
}
