/*
 * Maps names to fixed int values in two nested holders, a_3 and b, with no methods and no logic
 * beyond class initialization. In each holder the values rise strictly in declaration order. Every
 * a_3 value, from 2131165184 to 2131165813, is below every b value, from 2131623936 to 2131624069,
 * so no value repeats within a holder or across the two. Most fields are compile-time constants
 * that javac copies into any class that reads them. Six are blank finals set in static blocks, so
 * they are read from the field at run time, and the first read initializes their holder.
 */
package android.support.v7.f;

/**
 * Holds no fields or methods of its own and only groups a_3 and b; every member is static, so no
 * instance is needed to reach any value.
 */
public final class a_2
{
    /**
     * Holds the lower range of values. The values climb by one from field to field except in five
     * places, where they jump. For example, abc_vector_test is 2131165266 and the next field,
     * ic_audiotrack_dark, is 2131165408, a jump of 142. A value must therefore be taken from its
     * own field by name, never worked out by adding an offset to a neighbour.
     */
    public static final class a_3
    {
        /**
         * This declaration has a constant initializer, so it is a constant variable. A class
         * compiled against it keeps the literal 2131165184 in its own bytecode, so changing the
         * number here does not reach that class until it is recompiled too. The same holds for
         * every field in this file whose value is written on its declaration line.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
        public static final int abc_action_bar_item_background_material = 2131165185;
        public static final int abc_btn_borderless_material = 2131165186;
        public static final int abc_btn_check_material = 2131165187;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;
        public static final int abc_btn_colored_material = 2131165190;
        public static final int abc_btn_default_mtrl_shape = 2131165191;
        public static final int abc_btn_radio_material = 2131165192;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;
        public static final int abc_cab_background_internal_bg = 2131165197;
        public static final int abc_cab_background_top_material = 2131165198;
        public static final int abc_cab_background_top_mtrl_alpha = 2131165199;
        public static final int abc_control_background_material = 2131165200;
        public static final int abc_dialog_material_background = 2131165201;
        public static final int abc_edit_text_material = 2131165202;
        public static final int abc_ic_ab_back_material = 2131165203;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;
        public static final int abc_ic_clear_material = 2131165205;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;
        public static final int abc_ic_go_search_api_material = 2131165207;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;
        public static final int abc_ic_menu_overflow_material = 2131165210;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;
        public static final int abc_ic_search_api_material = 2131165214;
        public static final int abc_ic_star_black_16dp = 2131165215;
        public static final int abc_ic_star_black_36dp = 2131165216;
        public static final int abc_ic_star_black_48dp = 2131165217;
        public static final int abc_ic_star_half_black_16dp = 2131165218;
        public static final int abc_ic_star_half_black_36dp = 2131165219;
        public static final int abc_ic_star_half_black_48dp = 2131165220;
        public static final int abc_ic_voice_search_api_material = 2131165221;
        public static final int abc_item_background_holo_dark = 2131165222;
        public static final int abc_item_background_holo_light = 2131165223;
        public static final int abc_list_divider_mtrl_alpha = 2131165224;
        public static final int abc_list_focused_holo = 2131165225;
        public static final int abc_list_longpressed_holo = 2131165226;
        public static final int abc_list_pressed_holo_dark = 2131165227;
        public static final int abc_list_pressed_holo_light = 2131165228;
        public static final int abc_list_selector_background_transition_holo_dark = 2131165229;
        public static final int abc_list_selector_background_transition_holo_light = 2131165230;
        public static final int abc_list_selector_disabled_holo_dark = 2131165231;
        public static final int abc_list_selector_disabled_holo_light = 2131165232;
        public static final int abc_list_selector_holo_dark = 2131165233;
        public static final int abc_list_selector_holo_light = 2131165234;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165235;
        public static final int abc_popup_background_mtrl_mult = 2131165236;
        public static final int abc_ratingbar_indicator_material = 2131165237;
        public static final int abc_ratingbar_material = 2131165238;
        public static final int abc_ratingbar_small_material = 2131165239;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131165240;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165241;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165242;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131165243;
        public static final int abc_scrubber_track_mtrl_alpha = 2131165244;
        public static final int abc_seekbar_thumb_material = 2131165245;
        public static final int abc_seekbar_tick_mark_material = 2131165246;
        public static final int abc_seekbar_track_material = 2131165247;
        public static final int abc_spinner_mtrl_am_alpha = 2131165248;
        public static final int abc_spinner_textfield_background_material = 2131165249;
        public static final int abc_switch_thumb_material = 2131165250;
        public static final int abc_switch_track_mtrl_alpha = 2131165251;
        public static final int abc_tab_indicator_material = 2131165252;
        public static final int abc_tab_indicator_mtrl_alpha = 2131165253;
        public static final int abc_text_cursor_material = 2131165254;
        /**
         * The six text_select_handle fields are consecutive, 2131165255 to 2131165260, ordered
         * left, middle, right, with _dark before _light in each pair.
         */
        public static final int abc_text_select_handle_left_mtrl_dark = 2131165255;
        public static final int abc_text_select_handle_left_mtrl_light = 2131165256;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131165257;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131165258;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131165259;
        public static final int abc_text_select_handle_right_mtrl_light = 2131165260;
        public static final int abc_textfield_activated_mtrl_alpha = 2131165261;
        public static final int abc_textfield_default_mtrl_alpha = 2131165262;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131165263;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131165264;
        public static final int abc_textfield_search_material = 2131165265;
        public static final int abc_vector_test = 2131165266;
        /**
         * Breaks the sequence: the field before this one is 2131165266 and this one is 2131165408,
         * so the 141 values in between are not declared in this holder. From here to
         * ic_mr_button_grey the values run without a gap.
         */
        public static final int ic_audiotrack_dark = 2131165408;
        public static final int ic_audiotrack_light = 2131165409;
        public static final int ic_dialog_close_dark = 2131165410;
        public static final int ic_dialog_close_light = 2131165411;
        /**
         * The sixteen fields _00 through _15 hold consecutive values, so _n equals 2131165412 + n;
         * for example, _15 is 2131165412 + 15 = 2131165427. This holds only for the numbers as
         * written, since each is a separate literal and nothing ties one to the next.
         */
        public static final int ic_group_collapse_00 = 2131165412;
        public static final int ic_group_collapse_01 = 2131165413;
        public static final int ic_group_collapse_02 = 2131165414;
        public static final int ic_group_collapse_03 = 2131165415;
        public static final int ic_group_collapse_04 = 2131165416;
        public static final int ic_group_collapse_05 = 2131165417;
        public static final int ic_group_collapse_06 = 2131165418;
        public static final int ic_group_collapse_07 = 2131165419;
        public static final int ic_group_collapse_08 = 2131165420;
        public static final int ic_group_collapse_09 = 2131165421;
        public static final int ic_group_collapse_10 = 2131165422;
        public static final int ic_group_collapse_11 = 2131165423;
        public static final int ic_group_collapse_12 = 2131165424;
        public static final int ic_group_collapse_13 = 2131165425;
        public static final int ic_group_collapse_14 = 2131165426;
        public static final int ic_group_collapse_15 = 2131165427;
        /**
         * Same layout as the collapse run and directly after it: _00 is 2131165428, one past
         * collapse _15, and _n is 2131165428 + n, up to 2131165443 for _15.
         */
        public static final int ic_group_expand_00 = 2131165428;
        public static final int ic_group_expand_01 = 2131165429;
        public static final int ic_group_expand_02 = 2131165430;
        public static final int ic_group_expand_03 = 2131165431;
        public static final int ic_group_expand_04 = 2131165432;
        public static final int ic_group_expand_05 = 2131165433;
        public static final int ic_group_expand_06 = 2131165434;
        public static final int ic_group_expand_07 = 2131165435;
        public static final int ic_group_expand_08 = 2131165436;
        public static final int ic_group_expand_09 = 2131165437;
        public static final int ic_group_expand_10 = 2131165438;
        public static final int ic_group_expand_11 = 2131165439;
        public static final int ic_group_expand_12 = 2131165440;
        public static final int ic_group_expand_13 = 2131165441;
        public static final int ic_group_expand_14 = 2131165442;
        public static final int ic_group_expand_15 = 2131165443;
        /**
         * Three _dark/_light pairs in which each _light value is its _dark value plus one, for
         * example pause at 2131165444 and 2131165445; the two long runs below keep the same
         * pairing.
         */
        public static final int ic_media_pause_dark = 2131165444;
        public static final int ic_media_pause_light = 2131165445;
        public static final int ic_media_play_dark = 2131165446;
        public static final int ic_media_play_light = 2131165447;
        public static final int ic_media_stop_dark = 2131165448;
        public static final int ic_media_stop_light = 2131165449;
        /**
         * Frames _00 to _30 alternate _dark then _light, 31 frames and 62 values from 2131165450
         * to 2131165511. The _dark value of frame n is 2131165450 + 2n and its _light value is one
         * more; for frame 30 that gives 2131165510 and 2131165511, the last two lines of the run.
         */
        public static final int ic_mr_button_connected_00_dark = 2131165450;
        public static final int ic_mr_button_connected_00_light = 2131165451;
        public static final int ic_mr_button_connected_01_dark = 2131165452;
        public static final int ic_mr_button_connected_01_light = 2131165453;
        public static final int ic_mr_button_connected_02_dark = 2131165454;
        public static final int ic_mr_button_connected_02_light = 2131165455;
        public static final int ic_mr_button_connected_03_dark = 2131165456;
        public static final int ic_mr_button_connected_03_light = 2131165457;
        public static final int ic_mr_button_connected_04_dark = 2131165458;
        public static final int ic_mr_button_connected_04_light = 2131165459;
        public static final int ic_mr_button_connected_05_dark = 2131165460;
        public static final int ic_mr_button_connected_05_light = 2131165461;
        public static final int ic_mr_button_connected_06_dark = 2131165462;
        public static final int ic_mr_button_connected_06_light = 2131165463;
        public static final int ic_mr_button_connected_07_dark = 2131165464;
        public static final int ic_mr_button_connected_07_light = 2131165465;
        public static final int ic_mr_button_connected_08_dark = 2131165466;
        public static final int ic_mr_button_connected_08_light = 2131165467;
        public static final int ic_mr_button_connected_09_dark = 2131165468;
        public static final int ic_mr_button_connected_09_light = 2131165469;
        public static final int ic_mr_button_connected_10_dark = 2131165470;
        public static final int ic_mr_button_connected_10_light = 2131165471;
        public static final int ic_mr_button_connected_11_dark = 2131165472;
        public static final int ic_mr_button_connected_11_light = 2131165473;
        public static final int ic_mr_button_connected_12_dark = 2131165474;
        public static final int ic_mr_button_connected_12_light = 2131165475;
        public static final int ic_mr_button_connected_13_dark = 2131165476;
        public static final int ic_mr_button_connected_13_light = 2131165477;
        public static final int ic_mr_button_connected_14_dark = 2131165478;
        public static final int ic_mr_button_connected_14_light = 2131165479;
        public static final int ic_mr_button_connected_15_dark = 2131165480;
        public static final int ic_mr_button_connected_15_light = 2131165481;
        public static final int ic_mr_button_connected_16_dark = 2131165482;
        public static final int ic_mr_button_connected_16_light = 2131165483;
        public static final int ic_mr_button_connected_17_dark = 2131165484;
        public static final int ic_mr_button_connected_17_light = 2131165485;
        public static final int ic_mr_button_connected_18_dark = 2131165486;
        public static final int ic_mr_button_connected_18_light = 2131165487;
        public static final int ic_mr_button_connected_19_dark = 2131165488;
        public static final int ic_mr_button_connected_19_light = 2131165489;
        public static final int ic_mr_button_connected_20_dark = 2131165490;
        public static final int ic_mr_button_connected_20_light = 2131165491;
        public static final int ic_mr_button_connected_21_dark = 2131165492;
        public static final int ic_mr_button_connected_21_light = 2131165493;
        public static final int ic_mr_button_connected_22_dark = 2131165494;
        public static final int ic_mr_button_connected_22_light = 2131165495;
        public static final int ic_mr_button_connected_23_dark = 2131165496;
        public static final int ic_mr_button_connected_23_light = 2131165497;
        public static final int ic_mr_button_connected_24_dark = 2131165498;
        public static final int ic_mr_button_connected_24_light = 2131165499;
        public static final int ic_mr_button_connected_25_dark = 2131165500;
        public static final int ic_mr_button_connected_25_light = 2131165501;
        public static final int ic_mr_button_connected_26_dark = 2131165502;
        public static final int ic_mr_button_connected_26_light = 2131165503;
        public static final int ic_mr_button_connected_27_dark = 2131165504;
        public static final int ic_mr_button_connected_27_light = 2131165505;
        public static final int ic_mr_button_connected_28_dark = 2131165506;
        public static final int ic_mr_button_connected_28_light = 2131165507;
        public static final int ic_mr_button_connected_29_dark = 2131165508;
        public static final int ic_mr_button_connected_29_light = 2131165509;
        public static final int ic_mr_button_connected_30_dark = 2131165510;
        public static final int ic_mr_button_connected_30_light = 2131165511;
        /**
         * Laid out like the connected run and starting right after it: frame n has _dark at
         * 2131165512 + 2n, so frame 30 gives 2131165572 for _dark and 2131165573 for _light, the
         * last pair of the run.
         */
        public static final int ic_mr_button_connecting_00_dark = 2131165512;
        public static final int ic_mr_button_connecting_00_light = 2131165513;
        public static final int ic_mr_button_connecting_01_dark = 2131165514;
        public static final int ic_mr_button_connecting_01_light = 2131165515;
        public static final int ic_mr_button_connecting_02_dark = 2131165516;
        public static final int ic_mr_button_connecting_02_light = 2131165517;
        public static final int ic_mr_button_connecting_03_dark = 2131165518;
        public static final int ic_mr_button_connecting_03_light = 2131165519;
        public static final int ic_mr_button_connecting_04_dark = 2131165520;
        public static final int ic_mr_button_connecting_04_light = 2131165521;
        public static final int ic_mr_button_connecting_05_dark = 2131165522;
        public static final int ic_mr_button_connecting_05_light = 2131165523;
        public static final int ic_mr_button_connecting_06_dark = 2131165524;
        public static final int ic_mr_button_connecting_06_light = 2131165525;
        public static final int ic_mr_button_connecting_07_dark = 2131165526;
        public static final int ic_mr_button_connecting_07_light = 2131165527;
        public static final int ic_mr_button_connecting_08_dark = 2131165528;
        public static final int ic_mr_button_connecting_08_light = 2131165529;
        public static final int ic_mr_button_connecting_09_dark = 2131165530;
        public static final int ic_mr_button_connecting_09_light = 2131165531;
        public static final int ic_mr_button_connecting_10_dark = 2131165532;
        public static final int ic_mr_button_connecting_10_light = 2131165533;
        public static final int ic_mr_button_connecting_11_dark = 2131165534;
        public static final int ic_mr_button_connecting_11_light = 2131165535;
        public static final int ic_mr_button_connecting_12_dark = 2131165536;
        public static final int ic_mr_button_connecting_12_light = 2131165537;
        public static final int ic_mr_button_connecting_13_dark = 2131165538;
        public static final int ic_mr_button_connecting_13_light = 2131165539;
        public static final int ic_mr_button_connecting_14_dark = 2131165540;
        public static final int ic_mr_button_connecting_14_light = 2131165541;
        public static final int ic_mr_button_connecting_15_dark = 2131165542;
        public static final int ic_mr_button_connecting_15_light = 2131165543;
        public static final int ic_mr_button_connecting_16_dark = 2131165544;
        public static final int ic_mr_button_connecting_16_light = 2131165545;
        public static final int ic_mr_button_connecting_17_dark = 2131165546;
        public static final int ic_mr_button_connecting_17_light = 2131165547;
        public static final int ic_mr_button_connecting_18_dark = 2131165548;
        public static final int ic_mr_button_connecting_18_light = 2131165549;
        public static final int ic_mr_button_connecting_19_dark = 2131165550;
        public static final int ic_mr_button_connecting_19_light = 2131165551;
        public static final int ic_mr_button_connecting_20_dark = 2131165552;
        public static final int ic_mr_button_connecting_20_light = 2131165553;
        public static final int ic_mr_button_connecting_21_dark = 2131165554;
        public static final int ic_mr_button_connecting_21_light = 2131165555;
        public static final int ic_mr_button_connecting_22_dark = 2131165556;
        public static final int ic_mr_button_connecting_22_light = 2131165557;
        public static final int ic_mr_button_connecting_23_dark = 2131165558;
        public static final int ic_mr_button_connecting_23_light = 2131165559;
        public static final int ic_mr_button_connecting_24_dark = 2131165560;
        public static final int ic_mr_button_connecting_24_light = 2131165561;
        public static final int ic_mr_button_connecting_25_dark = 2131165562;
        public static final int ic_mr_button_connecting_25_light = 2131165563;
        public static final int ic_mr_button_connecting_26_dark = 2131165564;
        public static final int ic_mr_button_connecting_26_light = 2131165565;
        public static final int ic_mr_button_connecting_27_dark = 2131165566;
        public static final int ic_mr_button_connecting_27_light = 2131165567;
        public static final int ic_mr_button_connecting_28_dark = 2131165568;
        public static final int ic_mr_button_connecting_28_light = 2131165569;
        public static final int ic_mr_button_connecting_29_dark = 2131165570;
        public static final int ic_mr_button_connecting_29_light = 2131165571;
        public static final int ic_mr_button_connecting_30_dark = 2131165572;
        public static final int ic_mr_button_connecting_30_light = 2131165573;
        /**
         * Two more _dark/_light pairs continue without a gap from the connecting run and end at
         * 2131165577; the single unpaired field after them, ic_mr_button_grey, takes 2131165578.
         */
        public static final int ic_mr_button_disabled_dark = 2131165574;
        public static final int ic_mr_button_disabled_light = 2131165575;
        public static final int ic_mr_button_disconnected_dark = 2131165576;
        public static final int ic_mr_button_disconnected_light = 2131165577;
        public static final int ic_mr_button_grey = 2131165578;
        /**
         * After 2131165578 the values jump to 2131165586, skipping seven. In this group of four
         * the order is speaker_dark, speaker_group_dark, speaker_group_light, speaker_light, so a
         * _dark/_light pair is not always adjacent: speaker_dark is 2131165586 and speaker_light
         * is 2131165589.
         */
        public static final int ic_vol_type_speaker_dark = 2131165586;
        public static final int ic_vol_type_speaker_group_dark = 2131165587;
        public static final int ic_vol_type_speaker_group_light = 2131165588;
        public static final int ic_vol_type_speaker_light = 2131165589;
        public static final int ic_vol_type_tv_dark = 2131165590;
        public static final int ic_vol_type_tv_light = 2131165591;
        /**
         * Another jump: the field before is 2131165591 and this one is 2131165655, a difference of
         * 64.
         */
        public static final int mr_button_connected_dark = 2131165655;
        public static final int mr_button_connected_light = 2131165656;
        public static final int mr_button_connecting_dark = 2131165657;
        public static final int mr_button_connecting_light = 2131165658;
        public static final int mr_button_dark = 2131165659;
        public static final int mr_button_light = 2131165660;
        public static final int mr_dialog_close_dark = 2131165661;
        public static final int mr_dialog_close_light = 2131165662;
        public static final int mr_dialog_material_background_dark = 2131165663;
        public static final int mr_dialog_material_background_light = 2131165664;
        /**
         * Declared without an initializer, so this is a blank final rather than a constant
         * variable; its value, 2131165665, is assigned only in the static block at the end of a_3.
         * Callers read the field at run time, which initializes a_3 if that has not yet happened.
         * Because it is not a constant expression, it cannot serve as a switch case label or an
         * annotation element value.
         */
        public static final int mr_group_collapse;
        /**
         * Set to 2131166566 in the static block, like mr_group_collapse. The two values fill the
         * slot between mr_dialog_material_background_light at 2131165664 and mr_media_pause_dark
         * at 2131165667, so the holder's ascending order has no break here.
         */
        public static final int mr_group_expand;
        public static final int mr_media_pause_dark = 2131165667;
        public static final int mr_media_pause_light = 2131165668;
        public static final int mr_media_play_dark = 2131165669;
        public static final int mr_media_play_light = 2131165670;
        public static final int mr_media_stop_dark = 2131165671;
        public static final int mr_media_stop_light = 2131165672;
        public static final int mr_vol_type_audiotrack_dark = 2131165673;
        public static final int mr_vol_type_audiotrack_light = 2131165674;
        /**
         * Another jump: the field before is 2131165674 and this one is 2131165691, a difference of
         * 17. The twelve notification fields then run without a gap to 2131165702.
         */
        public static final int notification_action_background = 2131165691;
        public static final int notification_bg = 2131165692;
        public static final int notification_bg_low = 2131165693;
        public static final int notification_bg_low_normal = 2131165694;
        public static final int notification_bg_low_pressed = 2131165695;
        public static final int notification_bg_normal = 2131165696;
        public static final int notification_bg_normal_pressed = 2131165697;
        public static final int notification_icon_background = 2131165698;
        public static final int notification_template_icon_bg = 2131165699;
        public static final int notification_template_icon_low_bg = 2131165700;
        public static final int notification_tile_bg = 2131165701;
        public static final int notify_panel_notification_icon_bg = 2131165702;
        /**
         * The two largest values in a_3, 2131165812 and 2131165813, follow a jump of 110 from
         * 2131165702.
         */
        public static final int tooltip_frame_dark = 2131165812;
        public static final int tooltip_frame_light = 2131165813;
        
        static {
            // Runs once, when a_3 is initialized, and finishes before any read of the two blank
            // finals returns. Removing either assignment fails compilation, because a blank static
            // final must be definitely assigned by the end of the class's static initializers; a
            // second assignment to the same field is rejected too.
            mr_group_collapse = 2131165665;
            mr_group_expand = 2131165666;
        }
    }
    
    /**
     * Holds the upper range, with the same rules as a_3: values written on declaration lines are
     * copied into callers at compile time, and four blank finals get their values in the static
     * block below. The values climb by one except at two jumps, after
     * abc_toolbar_collapse_description and after mr_user_route_category_name.
     */
    public static final class b
    {
        /**
         * From this field through abc_toolbar_collapse_description the 31 values are consecutive,
         * 2131623936 through 2131623966.
         */
        public static final int abc_action_bar_home_description = 2131623936;
        public static final int abc_action_bar_home_description_format = 2131623937;
        public static final int abc_action_bar_home_subtitle_description_format = 2131623938;
        public static final int abc_action_bar_up_description = 2131623939;
        public static final int abc_action_menu_overflow_description = 2131623940;
        public static final int abc_action_mode_done = 2131623941;
        public static final int abc_activity_chooser_view_see_all = 2131623942;
        public static final int abc_activitychooserview_choose_application = 2131623943;
        public static final int abc_capital_off = 2131623944;
        public static final int abc_capital_on = 2131623945;
        public static final int abc_font_family_body_1_material = 2131623946;
        public static final int abc_font_family_body_2_material = 2131623947;
        public static final int abc_font_family_button_material = 2131623948;
        public static final int abc_font_family_caption_material = 2131623949;
        public static final int abc_font_family_display_1_material = 2131623950;
        public static final int abc_font_family_display_2_material = 2131623951;
        public static final int abc_font_family_display_3_material = 2131623952;
        public static final int abc_font_family_display_4_material = 2131623953;
        public static final int abc_font_family_headline_material = 2131623954;
        public static final int abc_font_family_menu_material = 2131623955;
        public static final int abc_font_family_subhead_material = 2131623956;
        public static final int abc_font_family_title_material = 2131623957;
        public static final int abc_search_hint = 2131623958;
        public static final int abc_searchview_description_clear = 2131623959;
        public static final int abc_searchview_description_query = 2131623960;
        public static final int abc_searchview_description_search = 2131623961;
        public static final int abc_searchview_description_submit = 2131623962;
        public static final int abc_searchview_description_voice = 2131623963;
        public static final int abc_shareactionprovider_share_with = 2131623964;
        public static final int abc_shareactionprovider_share_with_application = 2131623965;
        public static final int abc_toolbar_collapse_description = 2131623966;
        /**
         * Jump: the field before is 2131623966 and this one is 2131624032, a difference of 66.
         */
        public static final int mr_button_content_description = 2131624032;
        public static final int mr_cast_button_connected = 2131624033;
        public static final int mr_cast_button_connecting = 2131624034;
        public static final int mr_cast_button_disconnected = 2131624035;
        public static final int mr_chooser_searching = 2131624036;
        public static final int mr_chooser_title = 2131624037;
        public static final int mr_controller_album_art = 2131624038;
        public static final int mr_controller_casting_screen = 2131624039;
        public static final int mr_controller_close_description = 2131624040;
        /**
         * Blank final set to 2131624041 in the static block. It sits between
         * mr_controller_close_description at 2131624040 and mr_controller_disconnect at
         * 2131624042, so the values keep climbing by one across this stretch, whether a field is
         * set here or in the block.
         */
        public static final int mr_controller_collapse_group;
        public static final int mr_controller_disconnect = 2131624042;
        /**
         * Blank final set to 2131624043 in the static block, between 2131624042 and 2131624044.
         * Like the other blank finals it is not a constant expression, so it cannot label a switch
         * case.
         */
        public static final int mr_controller_expand_group;
        public static final int mr_controller_no_info_available = 2131624044;
        public static final int mr_controller_no_media_selected = 2131624045;
        public static final int mr_controller_pause = 2131624046;
        public static final int mr_controller_play = 2131624047;
        public static final int mr_controller_stop = 2131624048;
        public static final int mr_controller_stop_casting = 2131624049;
        public static final int mr_controller_volume_slider = 2131624050;
        /**
         * Both this field and the next are blank finals, set to 2131624051 and 2131624052 in the
         * static block, directly after mr_controller_volume_slider at 2131624050.
         */
        public static final int mr_system_route_name;
        public static final int mr_user_route_category_name;
        /**
         * After 2131624052 the values jump to 2131624068, a difference of 16; this field and the
         * next hold the two highest values in the file.
         */
        public static final int search_menu_title = 2131624068;
        public static final int status_bar_notification_info_overflow = 2131624069;
        
        static {
            // Runs once, when b is initialized, which first happens when code reads one of b's
            // four blank finals or otherwise actively uses b. Reading only b's constant fields
            // from another class does not run it, since those reads are compiled to literals.
            mr_controller_collapse_group = 2131624041;
            mr_controller_expand_group = 2131624043;
            mr_system_route_name = 2131624051;
            // The order of assignments in this block does not change any result, since each line
            // stores a literal and none reads another field.
            mr_user_route_category_name = 2131624052;
        }
    }
}
