# Schema created on first start by DatabaseUtil.DatabaseHelper.onCreate: one statement per line, lines starting with # are skipped.
# Bookkeeping
CREATE TABLE last_sync_info (table_name TEXT, last_sync_date TEXT, fk_event_id INTEGER, UNIQUE (table_name, fk_event_id));
CREATE TABLE event_preferences (pref_name TEXT, pref_value TEXT, fk_event_id INTEGER, UNIQUE (pref_name, fk_event_id));
# Events, strings, errors, languages
CREATE TABLE event_master (event_id INTEGER PRIMARY KEY, event_name TEXT, start_date TEXT, end_date TEXT, location TEXT, event_logo TEXT, analytics_key TEXT, modified TEXT, status TEXT, login_type INTEGER, icon TEXT, snow_shoe TEXT, searchable_for_profile INTEGER, is_public INTEGER, login_text TEXT, pin_text TEXT, supported_langs TEXT, show_on_eventlist INTEGER, searchable INTEGER, event_code TEXT, has_access INTEGER DEFAULT 0);
CREATE TABLE app_strings (app_string_id INTEGER, fk_language_id INTEGER DEFAULT 1, string_code INTEGER, string_msg TEXT, modified TEXT, status TEXT, UNIQUE (string_code, fk_language_id));
CREATE TABLE event_error_messages (event_error_message_id INTEGER, error_code INTEGER, error_msg TEXT, fk_language_id INTEGER DEFAULT 1, modified TEXT, status TEXT, UNIQUE (error_code, fk_language_id));
CREATE TABLE event_language_masters (language_id INTEGER PRIMARY KEY, name TEXT, title TEXT, code TEXT, sort_order INTEGER, modified TEXT, status TEXT, supported INTEGER DEFAULT 0);
# Settings
CREATE TABLE event_settings (setting_id INTEGER PRIMARY KEY, setting_name TEXT, setting_value TEXT, modified TEXT, fk_event_id INTEGER, status TEXT);
CREATE TABLE social_settings (setting_id INTEGER PRIMARY KEY, setting_name TEXT, setting_value TEXT, modified TEXT, fk_event_id INTEGER, status TEXT);
CREATE TABLE graphics_settings (setting_id INTEGER PRIMARY KEY, setting_name TEXT, setting_value TEXT, modified TEXT, fk_event_id INTEGER, status TEXT);
# Home page, deep links, about, CMS
CREATE TABLE event_home_page (menu_id INTEGER PRIMARY KEY, fk_feature_id INTEGER, menu_name TEXT, listing_menu_title TEXT, icon TEXT, icon_color TEXT, empty_text TEXT, status TEXT, is_private INTEGER DEFAULT 0, has_sharing INTEGER DEFAULT 0, sort_order INTEGER, modified TEXT, fk_event_id INTEGER);
CREATE TABLE event_deep_linking (deep_link_id INTEGER PRIMARY KEY, row_id INTEGER, fk_feature_id INTEGER, img TEXT, start_time TEXT, end_time TEXT, link TEXT, main_type TEXT, row_type TEXT, modified TEXT, fk_event_id INTEGER, status TEXT);
CREATE TABLE event_about_sections (about_section_id INTEGER PRIMARY KEY, fk_about_icon_id INTEGER, about_title TEXT, description TEXT, fk_about_type_id INTEGER, sort_order INTEGER, modified TEXT, fk_event_id INTEGER, status TEXT);
CREATE TABLE event_about_icons (about_icon_id INTEGER PRIMARY KEY, icon_image TEXT, modified TEXT, status TEXT);
CREATE TABLE cms_sections (section_id INTEGER PRIMARY KEY, parent_section_id INTEGER DEFAULT 0, section_title TEXT, description TEXT, fk_section_icon_id INTEGER, sort_order INTEGER, modified TEXT, fk_feature_id INTEGER, fk_event_id INTEGER, status TEXT);
# Agenda
CREATE TABLE event_agendas (agenda_id INTEGER PRIMARY KEY, agenda_title TEXT, start_time TEXT, end_time TEXT, status TEXT, fk_event_id INTEGER, is_private INTEGER DEFAULT 0, featured TEXT, show_broadcast INTEGER DEFAULT 0, broadcast_link TEXT, broadcast_view_link TEXT, checked_in INTEGER DEFAULT 0, modified TEXT);
CREATE TABLE event_agenda_locations (fk_agenda_id INTEGER, fk_location_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_locations (location_id INTEGER PRIMARY KEY, location_name TEXT, modified TEXT, fk_event_id INTEGER, status TEXT);
CREATE TABLE event_agenda_categories (fk_agenda_id INTEGER, fk_category_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_categories (category_id INTEGER PRIMARY KEY, category_name TEXT, category_color_code TEXT, modified TEXT, fk_event_id INTEGER, status TEXT);
CREATE TABLE event_agenda_people (event_agenda_person_id INTEGER PRIMARY KEY, fk_agenda_id INTEGER, fk_person_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_agenda_sponsors (fk_sponsor_id INTEGER, fk_agenda_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE t_my_schedule (myschedule_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_agenda_id INTEGER, modified TEXT, fk_event_id INTEGER, fk_app_group_id INTEGER, added_by TEXT, shouldRemind TEXT, calendar_event_id TEXT, UNIQUE (fk_agenda_id, fk_event_id));
CREATE TABLE event_check_in (agenda_checkIn_id INTEGER PRIMARY KEY, checkIn_type TEXT, modified TEXT);
CREATE TABLE t_notes (note TEXT, fk_session_id INTEGER, fk_event_id INTEGER, UNIQUE (fk_session_id, fk_event_id));
CREATE TABLE event_rating (row_id INTEGER, fk_small_field_id INTEGER, is_rated INTEGER DEFAULT 0, my_rating TEXT, has_avg_rating INTEGER DEFAULT 0, avg_rate TEXT, modified TEXT, status TEXT, UNIQUE (row_id, fk_small_field_id));
CREATE TABLE event_favorites (favorite_id INTEGER PRIMARY KEY, fk_feature_id INTEGER, fk_row_id INTEGER, modified TEXT, status TEXT, fk_event_id INTEGER, UNIQUE (fk_feature_id, fk_row_id, fk_event_id));
# Sponsors, speakers, exhibitors, categories, custom fields
CREATE TABLE event_sponsors (sponsor_id INTEGER PRIMARY KEY, sponsor_name TEXT, sponsor_description TEXT, sponsor_logo TEXT, sponsor_link TEXT, sponsor_phone TEXT, sponsor_email TEXT, fk_feature_id INTEGER, fk_event_id INTEGER, sponsor_section INTEGER, top_bar INTEGER, sponsor_order INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_people (person_id INTEGER PRIMARY KEY, salutation TEXT, first_name TEXT, last_name TEXT, person_image TEXT, job_title TEXT, company_name TEXT, featured TEXT, fk_feature_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_exhibitors (exhibitor_id INTEGER PRIMARY KEY, exhibitor_name TEXT, exhibitor_location TEXT, exhibitor_phone TEXT, exhibitor_email TEXT, exhibitor_website TEXT, exhibitor_text TEXT, exhibitor_logo TEXT, facebook_url TEXT, twitter_tag TEXT, linkedin_url TEXT, featured TEXT, fk_feature_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_other_categories (other_category_id INTEGER PRIMARY KEY, category_name TEXT, category_color_code TEXT, cat_sort_order INTEGER, fk_feature_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_other_category_connection (fk_other_category_id INTEGER, row_id INTEGER, fk_feature_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_small_aux (small_field_id INTEGER PRIMARY KEY, field_name TEXT, fk_field_type_id INTEGER, show_label INTEGER, show_value INTEGER, show_autolink INTEGER, sort_order INTEGER, fk_feature_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_small_aux_data (fk_record_id INTEGER, fk_small_field_id INTEGER, value TEXT, modified TEXT, status TEXT);
# Maps
CREATE TABLE event_maps (map_id INTEGER PRIMARY KEY, title TEXT, type INTEGER, img TEXT, fk_feature_id INTEGER, show_in_exhibitor INTEGER DEFAULT 0, sort_order INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_map_pins (map_pin_id INTEGER PRIMARY KEY, title TEXT, description TEXT, coordinates TEXT, fk_feature_id INTEGER, row_id INTEGER, outline_color TEXT, popup_icon TEXT, fk_map_pin_icon_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_map_pin_connections (fk_map_pin_id INTEGER, fk_map_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_map_pin_icons (map_pin_icon_id INTEGER PRIMARY KEY, icon TEXT, modified TEXT, status TEXT);
CREATE TABLE event_map_overlay_images (overlay_image_id INTEGER PRIMARY KEY, img TEXT, latlong_top_right TEXT, latlong_bottom_left TEXT, latlong_center TEXT, fk_map_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
# Surveys
CREATE TABLE event_survey_masters (survey_id INTEGER PRIMARY KEY, survey_title TEXT, survey_description TEXT, special_instructions TEXT, start_time TEXT, end_time TEXT, created TEXT, show_in_section TEXT, fk_feature_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_survey_questions (survey_question_id INTEGER PRIMARY KEY, question TEXT, question_instructions TEXT, page INTEGER, sort_order INTEGER, visible TEXT, required TEXT, default_value TEXT, minimum_value INTEGER, maximum_value INTEGER, fk_question_type_id INTEGER, fk_survey_id INTEGER, type TEXT, modified TEXT, status TEXT);
CREATE TABLE question_type_masters (question_type_id INTEGER PRIMARY KEY, type_name TEXT, type_description TEXT, type_code TEXT, modified TEXT, status TEXT);
CREATE TABLE event_survey_answers (survey_answers_id INTEGER PRIMARY KEY, label TEXT, sort_order INTEGER, parameter_1 TEXT, parameter_2 TEXT, value TEXT, fk_survey_question_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_survey_connection (connection_id INTEGER PRIMARY KEY, row_id INTEGER, fk_feature_id INTEGER, fk_survey_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_survey_responses (survey_response_id INTEGER PRIMARY KEY AUTOINCREMENT, fk_survey_id INTEGER, fk_module_id INTEGER, fk_module_survey_id INTEGER, moduleType INTEGER, completed_on TEXT, modified TEXT, fk_event_id INTEGER, status TEXT, UNIQUE (fk_survey_id, fk_module_id, moduleType));
# Videos, materials, RSS, city guide
CREATE TABLE event_video_masters (video_id INTEGER PRIMARY KEY, video_title TEXT, video_screen TEXT, created TEXT, featured TEXT, fk_feature_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_video_parts (fk_video_id INTEGER, part_name TEXT, video_url TEXT, video_screen TEXT, sort_order INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_video_connection (connection_id INTEGER PRIMARY KEY, fk_video_id INTEGER, row_id INTEGER, fk_feature_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_materials (material_id INTEGER PRIMARY KEY, title TEXT, file TEXT, show_in_section TEXT, fk_feature_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT, download_status INTEGER DEFAULT 0);
CREATE TABLE event_material_connection (connection_id INTEGER PRIMARY KEY, fk_material_id INTEGER, row_id INTEGER, fk_feature_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_rss_feeds (rss_id INTEGER PRIMARY KEY, feed_name TEXT, rss_link TEXT, rss_image TEXT, sort_order INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_cityguide_categories (category_id INTEGER PRIMARY KEY, category_name TEXT, yelp_category TEXT, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_cityguide_places (place_name TEXT, address TEXT, city_state TEXT, latitude TEXT, longitude TEXT, phone TEXT, website TEXT, image TEXT, tagline TEXT, description TEXT, fk_category_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
# Beacons, geofences, pods
CREATE TABLE beacon_master (beacon_id INTEGER PRIMARY KEY, uid TEXT, min_range REAL, max_range REAL, name TEXT, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE beacon_connections (connection_id INTEGER PRIMARY KEY, fk_beacon_id INTEGER, fk_feature_id INTEGER, fk_row_id INTEGER, entry_msg TEXT, exit_msg TEXT, type INTEGER, start_time TEXT, end_time TEXT, modified TEXT, status TEXT);
CREATE TABLE event_geofence_master (geofence_id INTEGER PRIMARY KEY, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_geofence_connections (connection_id INTEGER PRIMARY KEY, fk_geofence_id INTEGER, fk_feature_id INTEGER, row_id INTEGER, delay INTEGER, type INTEGER, entry_msg TEXT, exit_msg TEXT, start_time TEXT, end_time TEXT, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE event_table_agendas (table_agendas_id INTEGER PRIMARY KEY, fk_agenda_id INTEGER, table_num TEXT, modified TEXT, status TEXT);
CREATE TABLE event_table_attendees (fk_table_id INTEGER, fk_profile_id INTEGER, modified TEXT, status TEXT);
# Profiles, connections, permissions, notifications
CREATE TABLE acnt_profiles (profile_id INTEGER PRIMARY KEY, salutation TEXT, first_name TEXT, last_name TEXT, nick_name TEXT, picture TEXT, birth_date TEXT, company TEXT, designation TEXT, website TEXT, modified TEXT, searchable TEXT, pin TEXT, status TEXT, fk_event_id INTEGER, lock_status TEXT, fk_feature_id INTEGER, row_id INTEGER);
CREATE TABLE acnt_profile_contacts (contact_id INTEGER PRIMARY KEY, fk_field_type_id INTEGER, contact_type TEXT, value TEXT, public TEXT, sort_order INTEGER, modified TEXT, fk_profile_id INTEGER, status TEXT);
CREATE TABLE acnt_profile_user_fields (field_id INTEGER PRIMARY KEY, fk_field_type_id INTEGER, lable TEXT, value TEXT, public TEXT, sort_order INTEGER, modified TEXT, fk_profile_id INTEGER, status TEXT);
CREATE TABLE acnt_profile_admin_fields (field_id INTEGER PRIMARY KEY, fk_field_type_id INTEGER, label TEXT, sort_order INTEGER, is_req INTEGER, modified TEXT, editable INTEGER, fk_event_id INTEGER, status TEXT, show_label INTEGER, show_value INTEGER, only_for_admin INTEGER);
CREATE TABLE acnt_profile_admin_fields_data (data_id INTEGER PRIMARY KEY, fk_field_id INTEGER, value TEXT, public TEXT, sort_order INTEGER, modified TEXT, fk_profile_id INTEGER, status TEXT);
CREATE TABLE acnt_profile_admin_fields_options (field_options_id INTEGER PRIMARY KEY, fk_admin_field_id INTEGER, option_text TEXT, sort_order INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE acnt_profile_fields_settings (field_id INTEGER PRIMARY KEY, fk_event_id INTEGER, field_ref_id TEXT, field_label TEXT, is_req INTEGER, show_on_device INTEGER, allow_add_more INTEGER, min_values INTEGER, sort_order INTEGER, show_value INTEGER, show_label INTEGER, fk_field_type_id INTEGER, only_for_admin INTEGER, status TEXT, modified TEXT);
CREATE TABLE acnt_profile_permissions (acnt_profile_permission_id INTEGER PRIMARY KEY, fk_permission_id INTEGER, from_profile_id INTEGER, for_profile_id INTEGER, status INTEGER, modified TEXT);
CREATE TABLE acnt_my_connections (fk_friend_id INTEGER, status TEXT, modified TEXT, response_needed TEXT, fk_event_id INTEGER, UNIQUE (fk_friend_id, fk_event_id));
CREATE TABLE acnt_scanned_users (scanned_id INTEGER PRIMARY KEY, fk_profile_id INTEGER, scanned_profile_id INTEGER, modified TEXT, fk_event_id INTEGER, status TEXT);
CREATE TABLE acnt_notifications (notification_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, action_id INTEGER, title TEXT, title2 TEXT, is_visible INTEGER DEFAULT 1, is_new INTEGER DEFAULT 1, modified TEXT, fk_event_id INTEGER);
CREATE TABLE app_user (connection_id INTEGER PRIMARY KEY, record_id INTEGER, feature_id INTEGER, modified TEXT, status TEXT, fk_event_id INTEGER);
CREATE TABLE my_attendee_groups (app_group_user_id INTEGER PRIMARY KEY, fk_group_id INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
# Message board, chat, notes
CREATE TABLE event_chat_messages (message_id INTEGER PRIMARY KEY, nick_name TEXT, udid TEXT, post_time TEXT, message_text TEXT, modified TEXT, user_id TEXT, source TEXT, sync INTEGER DEFAULT 0, read INTEGER DEFAULT 0, img TEXT, fk_event_id INTEGER, status TEXT DEFAULT 'A', scheduled_on TEXT DEFAULT '0000-00-00 00:00:00', is_private INTEGER DEFAULT 0);
CREATE TABLE chat_conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, pk_chat_id INTEGER, from_profile_id INTEGER, to_profile_id INTEGER, fk_event_id INTEGER, msg TEXT, status TEXT, modified TEXT, l_ts TEXT, read INTEGER DEFAULT 0);
CREATE TABLE event_notes (fk_event_id INTEGER, fk_feature_id INTEGER, fk_row_id INTEGER, notes TEXT, modified TEXT, status TEXT, UNIQUE (fk_event_id, fk_feature_id, fk_row_id));
# Gamification
CREATE TABLE gmfn_task_master (gmfn_task_id INTEGER PRIMARY KEY, task_name TEXT, task_description TEXT, image TEXT, start_time TEXT, end_time TEXT, featured TEXT, popular INTEGER DEFAULT 0, sort_order INTEGER, aux1 TEXT, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE gmfn_group_master (gmfn_group_id INTEGER PRIMARY KEY, group_name TEXT, group_description TEXT, featured TEXT, popular INTEGER DEFAULT 0, sort_order INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE gmfn_group_tasks (fk_gmfn_group_id INTEGER, fk_gmfn_task_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE gmfn_task_redeem_codes (fk_gmfn_task_id INTEGER, fk_gmfn_code_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE gmfn_redeem_code (gmfn_code_id INTEGER PRIMARY KEY, point_value INTEGER, redeem_value TEXT, fk_gmfn_redeem_type_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE gmfn_redeem_type_master (gmfn_redeem_type_id INTEGER PRIMARY KEY, type_name TEXT, type_description TEXT, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE gmfn_event_bonus_rules (bonus_rule_id INTEGER PRIMARY KEY, point_value INTEGER, max_limit INTEGER, min_limit INTEGER, fk_rule_master_id INTEGER, attribute TEXT, rule_name TEXT, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE gmfn_completed_tasks (completed_task_id INTEGER PRIMARY KEY, fk_gmfn_task_id INTEGER, fk_gmfn_code_id INTEGER, complete_time TEXT, fk_question_id INTEGER, fk_event_id INTEGER, modified TEXT, UNIQUE (fk_gmfn_task_id, fk_gmfn_code_id, fk_question_id, fk_event_id));
CREATE TABLE gmfn_bonus_redeem_log (gmfn_log_id INTEGER PRIMARY KEY, fk_event_id INTEGER, point_value INTEGER, remark TEXT, modified TEXT, status TEXT);
CREATE TABLE gmfn_bonus_rule_redeem_log (bonus_rule_redeem_log_id INTEGER PRIMARY KEY, fk_event_id INTEGER, fk_bonus_rule_id INTEGER, completed TEXT, modified TEXT, status TEXT, fk_profile_id INTEGER, uid TEXT);
CREATE TABLE gmfn_bonus_rule_master_count (count_id INTEGER PRIMARY KEY, fk_event_id INTEGER, fk_bonus_rule_master_id INTEGER, count INTEGER DEFAULT 0, modified TEXT, status TEXT);
# Travel
CREATE TABLE travel_aux_fields (small_field_id INTEGER PRIMARY KEY, field_name TEXT, fk_feature_id INTEGER, sort_order INTEGER, fk_event_id INTEGER, modified TEXT, status TEXT);
CREATE TABLE travel_aux_fields_data (data_id INTEGER PRIMARY KEY, fk_field_id INTEGER, fk_travel_id INTEGER, link TEXT, value TEXT, created TEXT, modified TEXT, status TEXT, fk_profile_id INTEGER, fk_event_id INTEGER);
# Offline request queue and analytics
CREATE TABLE request_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, method TEXT, params TEXT, created TEXT);
CREATE TABLE analytics_devices (app_key TEXT PRIMARY KEY, device_id TEXT);
CREATE TABLE analytics_events (analytics_event_id INTEGER PRIMARY KEY, event_code TEXT, fk_event_id INTEGER);
CREATE TABLE analytics_params (param_id INTEGER, param_name TEXT, fk_analytics_event_id INTEGER);
CREATE TABLE analytics_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, event_code TEXT, data TEXT, fk_event_id INTEGER);
