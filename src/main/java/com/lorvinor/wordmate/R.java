package com.lorvinor.wordmate;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_bubbles = 0x7f060015;

    public static int ic_launcher_art = 0x7f06001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int add_mode_levels = 0x7f0c0000;

    public static int add_mode_topics = 0x7f0c0001;

    public static int add_mode_type = 0x7f0c0002;

    public static int add_word_added = 0x7f0c0003;

    public static int add_word_already = 0x7f0c0004;

    public static int add_word_hint = 0x7f0c0005;

    public static int add_word_looking_up = 0x7f0c0006;

    public static int add_word_lookup = 0x7f0c0007;

    public static int add_word_note = 0x7f0c0008;

    public static int add_word_placeholder = 0x7f0c0009;

    public static int add_word_save = 0x7f0c000a;

    public static int add_word_translated = 0x7f0c000b;

    public static int app_name = 0x7f0c000f;

    public static int auth_change_email = 0x7f0c0010;

    public static int auth_code_placeholder = 0x7f0c0011;

    public static int auth_code_sent = 0x7f0c0012;

    public static int auth_email_placeholder = 0x7f0c0013;

    public static int auth_resend = 0x7f0c0014;

    public static int auth_send_code = 0x7f0c0015;

    public static int auth_subtitle = 0x7f0c0016;

    public static int auth_title = 0x7f0c0017;

    public static int auth_verify = 0x7f0c0018;

    public static int checkpoint_failed_body = 0x7f0c0020;

    public static int checkpoint_failed_title = 0x7f0c0021;

    public static int checkpoint_level = 0x7f0c0022;

    public static int checkpoint_passed_body = 0x7f0c0023;

    public static int checkpoint_passed_title = 0x7f0c0024;

    public static int checkpoint_unit = 0x7f0c0025;

    public static int common_cancel = 0x7f0c0028;

    public static int common_done = 0x7f0c0029;

    public static int common_retry = 0x7f0c003a;

    public static int common_save = 0x7f0c003b;

    public static int error_already_added = 0x7f0c0042;

    public static int error_already_has_word = 0x7f0c0043;

    public static int error_already_paired = 0x7f0c0044;

    public static int error_already_sent = 0x7f0c0045;

    public static int error_challenge_not_found = 0x7f0c0046;

    public static int error_challenge_pending = 0x7f0c0047;

    public static int error_display_name_required = 0x7f0c0048;

    public static int error_enrichment_failed = 0x7f0c0049;

    public static int error_generic = 0x7f0c004a;

    public static int error_invalid_code = 0x7f0c004b;

    public static int error_invalid_duration = 0x7f0c004c;

    public static int error_invalid_email = 0x7f0c004d;

    public static int error_invalid_question = 0x7f0c004e;

    public static int error_invalid_timezone = 0x7f0c004f;

    public static int error_invite_expired = 0x7f0c0050;

    public static int error_invite_not_found = 0x7f0c0051;

    public static int error_invite_used = 0x7f0c0052;

    public static int error_network = 0x7f0c0053;

    public static int error_not_a_word = 0x7f0c0054;

    public static int error_not_enough_words = 0x7f0c0055;

    public static int error_own_invite = 0x7f0c0056;

    public static int error_pair_not_found = 0x7f0c0057;

    public static int error_rate_limited = 0x7f0c0058;

    public static int error_share_not_found = 0x7f0c0059;

    public static int error_target_equals_native = 0x7f0c005a;

    public static int error_too_few_questions = 0x7f0c005b;

    public static int error_too_many_pairs = 0x7f0c005c;

    public static int error_voice_consent_required = 0x7f0c005d;

    public static int error_voice_limit = 0x7f0c005e;

    public static int error_voice_not_found = 0x7f0c005f;

    public static int error_voice_upload_missing = 0x7f0c0060;

    public static int error_wrong_language = 0x7f0c0061;

    public static int filter_all = 0x7f0c0066;

    public static int gcm_defaultSenderId = 0x7f0c0067;

    public static int google_api_key = 0x7f0c0068;

    public static int google_app_id = 0x7f0c0069;

    public static int google_crash_reporting_api_key = 0x7f0c006a;

    public static int google_storage_bucket = 0x7f0c006b;

    public static int inbox_add = 0x7f0c006d;

    public static int inbox_added_toast = 0x7f0c006e;

    public static int inbox_dismiss = 0x7f0c006f;

    public static int inbox_empty_body = 0x7f0c0070;

    public static int inbox_empty_title = 0x7f0c0071;

    public static int inbox_sent_you = 0x7f0c0072;

    public static int inbox_voice_check = 0x7f0c0073;

    public static int inbox_voice_result = 0x7f0c0074;

    public static int invite_code_label = 0x7f0c0076;

    public static int invite_copied = 0x7f0c0077;

    public static int invite_copy = 0x7f0c0078;

    public static int invite_create = 0x7f0c0079;

    public static int invite_expires = 0x7f0c007a;

    public static int invite_share = 0x7f0c007b;

    public static int invite_share_message = 0x7f0c007c;

    public static int invite_title = 0x7f0c007d;

    public static int invite_type_question = 0x7f0c007e;

    public static int join_accept = 0x7f0c007f;

    public static int join_as_couple = 0x7f0c0080;

    public static int join_as_friend = 0x7f0c0081;

    public static int join_hint = 0x7f0c0082;

    public static int join_preview = 0x7f0c0083;

    public static int join_title = 0x7f0c0084;

    public static int languages_add = 0x7f0c0085;

    public static int languages_hint = 0x7f0c0086;

    public static int lesson_continue = 0x7f0c0087;

    public static int lesson_done = 0x7f0c0088;

    public static int lesson_heading = 0x7f0c0089;

    public static int lesson_known = 0x7f0c008a;

    public static int lesson_locked_hint = 0x7f0c008b;

    public static int lesson_study = 0x7f0c008c;

    public static int lesson_title = 0x7f0c008d;

    public static int level_advanced = 0x7f0c008e;

    public static int level_beginner = 0x7f0c008f;

    public static int level_elementary = 0x7f0c0090;

    public static int level_intermediate = 0x7f0c0091;

    public static int level_none = 0x7f0c0092;

    public static int level_yours = 0x7f0c0093;

    public static int notif_challenge_body = 0x7f0c00d8;

    public static int notif_challenge_result_body = 0x7f0c00d9;

    public static int notif_challenge_result_title = 0x7f0c00da;

    public static int notif_challenge_title = 0x7f0c00db;

    public static int notif_pair_ended_body = 0x7f0c00dc;

    public static int notif_pair_ended_title = 0x7f0c00dd;

    public static int notif_pair_joined_body = 0x7f0c00de;

    public static int notif_pair_joined_title = 0x7f0c00df;

    public static int notif_partner_done_body = 0x7f0c00e0;

    public static int notif_partner_done_title = 0x7f0c00e1;

    public static int notif_streak_risk_body = 0x7f0c00e2;

    public static int notif_streak_risk_title = 0x7f0c00e3;

    public static int notif_voice_check_body = 0x7f0c00e4;

    public static int notif_voice_check_title = 0x7f0c00e5;

    public static int notif_voice_reacted_body = 0x7f0c00e6;

    public static int notif_voice_reacted_title = 0x7f0c00e7;

    public static int notif_word_body = 0x7f0c00e8;

    public static int notif_word_title = 0x7f0c00e9;

    public static int notify_all = 0x7f0c00ea;

    public static int notify_important = 0x7f0c00eb;

    public static int notify_off = 0x7f0c00ec;

    public static int onb_back = 0x7f0c00ed;

    public static int onb_finish = 0x7f0c00ee;

    public static int onb_goal_hint = 0x7f0c00ef;

    public static int onb_goal_title = 0x7f0c00f0;

    public static int onb_goal_value = 0x7f0c00f1;

    public static int onb_level_title = 0x7f0c00f2;

    public static int onb_name_hint = 0x7f0c00f3;

    public static int onb_name_title = 0x7f0c00f4;

    public static int onb_native_title = 0x7f0c00f5;

    public static int onb_next = 0x7f0c00f6;

    public static int onb_notif_allow = 0x7f0c00f7;

    public static int onb_notif_body = 0x7f0c00f8;

    public static int onb_notif_skip = 0x7f0c00f9;

    public static int onb_notif_title = 0x7f0c00fa;

    public static int onb_step = 0x7f0c00fb;

    public static int onb_target_title = 0x7f0c00fc;

    public static int onb_topic_hint = 0x7f0c00fd;

    public static int onb_topic_title = 0x7f0c00fe;

    public static int pair_best = 0x7f0c00ff;

    public static int pair_both_done = 0x7f0c0100;

    public static int pair_freezes_left = 0x7f0c0101;

    public static int pair_last7 = 0x7f0c0102;

    public static int pair_learning = 0x7f0c0103;

    public static int pair_leave = 0x7f0c0104;

    public static int pair_leave_body = 0x7f0c0105;

    public static int pair_leave_title = 0x7f0c0106;

    public static int pair_notify = 0x7f0c0107;

    public static int pair_partner_done = 0x7f0c0108;

    public static int pair_partner_progress = 0x7f0c0109;

    public static int pair_settings_title = 0x7f0c010a;

    public static int pair_share_detail = 0x7f0c010b;

    public static int pair_share_hint = 0x7f0c010c;

    public static int pair_type_couple = 0x7f0c010d;

    public static int pair_type_friend = 0x7f0c010e;

    public static int pair_waiting_for_partner = 0x7f0c010f;

    public static int pair_waiting_for_you = 0x7f0c0110;

    public static int pairs_empty_body = 0x7f0c0111;

    public static int pairs_empty_title = 0x7f0c0112;

    public static int pairs_invite = 0x7f0c0113;

    public static int pairs_join = 0x7f0c0114;

    public static int placement_continue = 0x7f0c0115;

    public static int placement_prompt_body = 0x7f0c0116;

    public static int placement_prompt_title = 0x7f0c0117;

    public static int placement_result = 0x7f0c0118;

    public static int placement_result_level = 0x7f0c0119;

    public static int placement_retake = 0x7f0c011a;

    public static int placement_skip = 0x7f0c011b;

    public static int placement_start = 0x7f0c011c;

    public static int project_id = 0x7f0c011d;

    public static int quiz_challenge = 0x7f0c011e;

    public static int quiz_draft_count = 0x7f0c011f;

    public static int quiz_draft_hint = 0x7f0c0120;

    public static int quiz_draft_remove = 0x7f0c0121;

    public static int quiz_expires = 0x7f0c0122;

    public static int quiz_incoming = 0x7f0c0123;

    public static int quiz_perfect = 0x7f0c0124;

    public static int quiz_prompt = 0x7f0c0125;

    public static int quiz_question_of = 0x7f0c0126;

    public static int quiz_report_chose = 0x7f0c0127;

    public static int quiz_report_skipped = 0x7f0c0128;

    public static int quiz_reroll = 0x7f0c0129;

    public static int quiz_result_line = 0x7f0c012a;

    public static int quiz_results_title = 0x7f0c012b;

    public static int quiz_score = 0x7f0c012c;

    public static int quiz_send = 0x7f0c012d;

    public static int quiz_sent_toast = 0x7f0c012e;

    public static int quiz_start = 0x7f0c012f;

    public static int quiz_submit = 0x7f0c0130;

    public static int reminder_body = 0x7f0c0133;

    public static int reminder_title = 0x7f0c0134;

    public static int review_again = 0x7f0c0135;

    public static int review_choose_meaning = 0x7f0c0136;

    public static int review_choose_word = 0x7f0c0137;

    public static int review_close = 0x7f0c0138;

    public static int review_continue = 0x7f0c0139;

    public static int review_correct = 0x7f0c013a;

    public static int review_dont_know = 0x7f0c013b;

    public static int review_easy = 0x7f0c013c;

    public static int review_good = 0x7f0c013d;

    public static int review_hard = 0x7f0c013e;

    public static int review_in_days = 0x7f0c013f;

    public static int review_in_minutes = 0x7f0c0140;

    public static int review_in_months = 0x7f0c0141;

    public static int review_in_years = 0x7f0c0142;

    public static int review_intro_known = 0x7f0c0143;

    public static int review_intro_next = 0x7f0c0144;

    public static int review_new_badge = 0x7f0c0145;

    public static int review_practice_hint = 0x7f0c0146;

    public static int review_practice_title = 0x7f0c0147;

    public static int review_retry_missed = 0x7f0c0148;

    public static int review_show = 0x7f0c0149;

    public static int review_summary_body = 0x7f0c014a;

    public static int review_summary_learned = 0x7f0c014b;

    public static int review_summary_missed = 0x7f0c014c;

    public static int review_summary_perfect = 0x7f0c014d;

    public static int review_summary_title = 0x7f0c014e;

    public static int review_swipe_hint = 0x7f0c014f;

    public static int review_undo = 0x7f0c0150;

    public static int review_wrong = 0x7f0c0151;

    public static int send_button = 0x7f0c0153;

    public static int send_message = 0x7f0c0154;

    public static int send_mode_mine = 0x7f0c0155;

    public static int send_mode_new = 0x7f0c0156;

    public static int send_no_common = 0x7f0c0157;

    public static int send_sent_toast = 0x7f0c0158;

    public static int send_word = 0x7f0c0159;

    public static int send_word_hint = 0x7f0c015a;

    public static int send_word_title = 0x7f0c015b;

    public static int send_word_voice = 0x7f0c015c;

    public static int settings_all_ratings = 0x7f0c015d;

    public static int settings_auto_speak = 0x7f0c015e;

    public static int settings_delete = 0x7f0c015f;

    public static int settings_delete_body = 0x7f0c0160;

    public static int settings_delete_confirm = 0x7f0c0161;

    public static int settings_delete_title = 0x7f0c0162;

    public static int settings_dictionary_credits = 0x7f0c0163;

    public static int settings_freezes = 0x7f0c0164;

    public static int settings_goal = 0x7f0c0165;

    public static int settings_language = 0x7f0c0166;

    public static int settings_language_hint = 0x7f0c0167;

    public static int settings_level = 0x7f0c0168;

    public static int settings_name = 0x7f0c0169;

    public static int settings_reminder = 0x7f0c016a;

    public static int settings_reminder_hint = 0x7f0c016b;

    public static int settings_section_about = 0x7f0c016c;

    public static int settings_section_app = 0x7f0c016d;

    public static int settings_section_languages = 0x7f0c016e;

    public static int settings_section_learning = 0x7f0c016f;

    public static int settings_section_profile = 0x7f0c0170;

    public static int settings_sign_out = 0x7f0c0171;

    public static int settings_study_hint = 0x7f0c0172;

    public static int settings_title = 0x7f0c0173;

    public static int tab_inbox = 0x7f0c017b;

    public static int tab_pairs = 0x7f0c017c;

    public static int tab_today = 0x7f0c017d;

    public static int tab_words = 0x7f0c017e;

    public static int test_checkpoint_title = 0x7f0c0180;

    public static int test_dont_know = 0x7f0c0181;

    public static int test_placement_title = 0x7f0c0182;

    public static int test_question = 0x7f0c0183;

    public static int today_backlog_hint = 0x7f0c0184;

    public static int today_continue = 0x7f0c0185;

    public static int today_done_body = 0x7f0c0186;

    public static int today_done_title = 0x7f0c0187;

    public static int today_due = 0x7f0c0188;

    public static int today_empty_body = 0x7f0c0189;

    public static int today_empty_title = 0x7f0c018a;

    public static int today_greeting = 0x7f0c018b;

    public static int today_new = 0x7f0c018c;

    public static int today_next_lesson = 0x7f0c018d;

    public static int today_partners = 0x7f0c018e;

    public static int today_path_done = 0x7f0c018f;

    public static int today_pending_sync = 0x7f0c0190;

    public static int today_progress = 0x7f0c0191;

    public static int today_quick_review = 0x7f0c0192;

    public static int today_start = 0x7f0c0193;

    public static int today_streak_days = 0x7f0c0194;

    public static int topic_add = 0x7f0c0197;

    public static int topic_added_toast = 0x7f0c0198;

    public static int topic_all_added = 0x7f0c0199;

    public static int topic_words = 0x7f0c019a;

    public static int topics_none = 0x7f0c019b;

    public static int unit_progress = 0x7f0c019c;

    public static int unit_title = 0x7f0c019d;

    public static int voice_again = 0x7f0c019e;

    public static int voice_ask = 0x7f0c019f;

    public static int voice_consent_agree = 0x7f0c01a0;

    public static int voice_consent_body = 0x7f0c01a1;

    public static int voice_consent_title = 0x7f0c01a2;

    public static int voice_delete = 0x7f0c01a3;

    public static int voice_last_verdict = 0x7f0c01a4;

    public static int voice_machine = 0x7f0c01a5;

    public static int voice_mic_denied = 0x7f0c01a6;

    public static int voice_mine = 0x7f0c01a7;

    public static int voice_partner = 0x7f0c01a8;

    public static int voice_recording = 0x7f0c01a9;

    public static int voice_reply = 0x7f0c01aa;

    public static int voice_section = 0x7f0c01ab;

    public static int voice_send_rating = 0x7f0c01ac;

    public static int voice_sent = 0x7f0c01ad;

    public static int voice_sent_to = 0x7f0c01ae;

    public static int voice_stop = 0x7f0c01af;

    public static int voice_try = 0x7f0c01b0;

    public static int voice_verdict_again = 0x7f0c01b1;

    public static int voice_verdict_close = 0x7f0c01b2;

    public static int voice_verdict_good = 0x7f0c01b3;

    public static int voice_yours = 0x7f0c01b4;

    public static int word_delete = 0x7f0c01b5;

    public static int word_examples = 0x7f0c01b6;

    public static int word_from = 0x7f0c01b7;

    public static int word_meanings = 0x7f0c01b8;

    public static int word_no_gloss = 0x7f0c01b9;

    public static int word_note = 0x7f0c01ba;

    public static int word_note_placeholder = 0x7f0c01bb;

    public static int words_add = 0x7f0c01bc;

    public static int words_count = 0x7f0c01bd;

    public static int words_empty_body = 0x7f0c01be;

    public static int words_empty_title = 0x7f0c01bf;

    public static int words_filter_mine = 0x7f0c01c0;

    public static int words_group_due = 0x7f0c01c1;

    public static int words_group_hard = 0x7f0c01c2;

    public static int words_group_known = 0x7f0c01c3;

    public static int words_group_learning = 0x7f0c01c4;

    public static int words_group_new = 0x7f0c01c5;

    public static int words_hard_hint = 0x7f0c01c6;

    public static int words_new_badge = 0x7f0c01c7;

    public static int words_search = 0x7f0c01c8;

    public static int words_show_less = 0x7f0c01c9;

    public static int words_show_more = 0x7f0c01ca;

    public static int words_study_group = 0x7f0c01cb;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config = 0x7f0f0001;
  }
}
