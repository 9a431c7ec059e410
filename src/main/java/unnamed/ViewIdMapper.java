/*
 * Gives views that are built at runtime fixed Android resource ids, chosen from an integer code or
 * a string key, so that other code can later find them with findViewById or match them in tests.
 * Seven lookup tables are filled once in the static initializer, when the class is first used, and
 * are only read afterwards. Each public setter looks up the code in one table. If the code is
 * present and the view is not null, it calls View.setId with the mapped id; otherwise the view
 * keeps the id it had. setLabelId alone picks between two tables, using the "dynamic_" prefix of
 * its key.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.GEBOGDIGIPASS.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers use the class directly and no instance state exists. Nothing
 * is returned to the caller: each setter reports no outcome, and a missing key or a null view does
 * nothing, without any exception or log.
 */
public final class ViewIdMapper {

    /**
     * Maps an integer field code to the id of the title TextView above that field. Its keys are
     * the same as those of fieldIds (0 to 15 and 100 to 107), so one code names both a field and
     * its title.
     */
    private static final Map titleFieldIds;
    /**
     * Maps the same integer field codes as titleFieldIds to the id of the EditText where the value
     * is typed, so setFieldId and setTitleFieldId can be called with one code for a matching pair.
     */
    private static final Map fieldIds;
    /**
     * Maps an integer screen code to the id of the root view of that screen. The keys are not
     * contiguous: 21 and 25 to 28 have no entry, so setViewId leaves a view's id unchanged for
     * those codes.
     */
    private static final Map viewIds;
    /**
     * Maps an integer command code to the id of the view that triggers it. Keys below 30 are
     * single commands. Numbered families sit in blocks of one hundred, where an item's key is the
     * block base plus its number minus one.
     */
    private static final Map commandIds;
    /**
     * Maps a label key string to the id of a static text view. setLabelId reads it only for keys
     * that lack the "dynamic_" prefix.
     */
    private static final Map labelIds;
    /**
     * Maps a key string to the id of a view whose content is filled in at runtime. Several keys
     * also appear in labelIds, so one key can name both a caption and its value, told apart by the
     * "dynamic_" prefix in setLabelId.
     */
    private static final Map dynamicIds;
    /**
     * Maps an error key string to the id of the view that shows that error, read by setErrorId.
     */
    private static final Map errorIds;

    static {
        // The maps use raw types. The int keys passed to put are autoboxed to Integer, so the int
        // arguments of the setters, which containsKey also autoboxes, find them by equals. Each
        // value is an autoboxed R.id int and is never null, so the later (Integer) cast and
        // intValue succeed once containsKey has passed. If a key is put twice, the later put
        // silently replaces the earlier one, so a new entry must use an unused key.
        titleFieldIds = new HashMap();
        fieldIds = new HashMap();
        viewIds = new HashMap();
        commandIds = new HashMap();
        labelIds = new HashMap();
        dynamicIds = new HashMap();
        errorIds = new HashMap();

        // Codes 0 to 15 are the fixed fields. The keys must stay identical to the fieldIds keys
        // below, or a field would get its id while its title silently kept its old one.
        titleFieldIds.put(0, R.id.title_field_old_password);
        titleFieldIds.put(1, R.id.title_field_new_password);
        titleFieldIds.put(2, R.id.title_field_password);
        titleFieldIds.put(3, R.id.title_field_activation_code);
        titleFieldIds.put(4, R.id.title_field_user_id);
        titleFieldIds.put(5, R.id.title_field_activation_password);
        titleFieldIds.put(6, R.id.title_field_authorization_code);
        titleFieldIds.put(7, R.id.title_field_identifier);
        titleFieldIds.put(8, R.id.title_field_erc);
        titleFieldIds.put(9, R.id.title_field_sns);
        titleFieldIds.put(10, R.id.title_field_date);
        titleFieldIds.put(11, R.id.title_field_challenge);
        titleFieldIds.put(12, R.id.title_field_scanned_image);
        titleFieldIds.put(13, R.id.title_field_instance_name);
        titleFieldIds.put(14, R.id.title_field_confirmation_password);
        titleFieldIds.put(15, R.id.title_field_scanned_image_format);
        // The numbered data fields start at 100, not 16, leaving a gap. Data field n has key 99 +
        // n; for example data field 3 is key 102.
        titleFieldIds.put(100, R.id.title_field_data_field_1);
        titleFieldIds.put(101, R.id.title_field_data_field_2);
        titleFieldIds.put(102, R.id.title_field_data_field_3);
        titleFieldIds.put(103, R.id.title_field_data_field_4);
        titleFieldIds.put(104, R.id.title_field_data_field_5);
        titleFieldIds.put(105, R.id.title_field_data_field_6);
        titleFieldIds.put(106, R.id.title_field_data_field_7);
        titleFieldIds.put(107, R.id.title_field_data_field_8);

        // The same codes as titleFieldIds, in the same order. Code 2, for example, maps to
        // R.id.field_password here and to R.id.title_field_password above.
        fieldIds.put(0, R.id.field_old_password);
        fieldIds.put(1, R.id.field_new_password);
        fieldIds.put(2, R.id.field_password);
        fieldIds.put(3, R.id.field_activation_code);
        fieldIds.put(4, R.id.field_user_id);
        fieldIds.put(5, R.id.field_activation_password);
        fieldIds.put(6, R.id.field_authorization_code);
        fieldIds.put(7, R.id.field_identifier);
        fieldIds.put(8, R.id.field_erc);
        fieldIds.put(9, R.id.field_sns);
        fieldIds.put(10, R.id.field_date);
        fieldIds.put(11, R.id.field_challenge);
        fieldIds.put(12, R.id.field_scanned_image);
        fieldIds.put(13, R.id.field_instance_name);
        fieldIds.put(14, R.id.field_confirmation_password);
        fieldIds.put(15, R.id.field_scanned_image_format);
        // Data field n again has key 99 + n, matching its title entry above. Key 107, for example,
        // gives R.id.field_data_field_8.
        fieldIds.put(100, R.id.field_data_field_1);
        fieldIds.put(101, R.id.field_data_field_2);
        fieldIds.put(102, R.id.field_data_field_3);
        fieldIds.put(103, R.id.field_data_field_4);
        fieldIds.put(104, R.id.field_data_field_5);
        fieldIds.put(105, R.id.field_data_field_6);
        fieldIds.put(106, R.id.field_data_field_7);
        fieldIds.put(107, R.id.field_data_field_8);

        // Screen codes run from 0 to 20 without gaps. Each later code must be used exactly as
        // listed, because a code with no entry is ignored without notice.
        viewIds.put(0, R.id.view_start);
        viewIds.put(1, R.id.view_actions);
        viewIds.put(2, R.id.view_application_settings);
        viewIds.put(3, R.id.view_change_password);
        viewIds.put(4, R.id.view_digipass_info);
        viewIds.put(5, R.id.view_eula);
        viewIds.put(6, R.id.view_input_parameter);
        viewIds.put(7, R.id.view_tds_list_input_parameter);
        viewIds.put(8, R.id.view_tds_detail_input_parameter);
        viewIds.put(9, R.id.view_offline_activation);
        viewIds.put(10, R.id.view_online_activation_credential);
        viewIds.put(11, R.id.view_online_activation);
        viewIds.put(12, R.id.view_pending_transaction);
        viewIds.put(13, R.id.view_provider_info);
        viewIds.put(14, R.id.view_qrcode_activation);
        viewIds.put(15, R.id.view_qrcode_activation_flashing);
        viewIds.put(16, R.id.view_qrcode_signature);
        viewIds.put(17, R.id.view_result);
        viewIds.put(18, R.id.view_token_derivation_input_parameter);
        viewIds.put(19, R.id.view_tds_result);
        viewIds.put(20, R.id.view_select_activation);
        // Code 21 is absent, so setViewId(view, 21) leaves the view's id unchanged.
        viewIds.put(22, R.id.view_synchronize_time_manual);
        viewIds.put(23, R.id.view_token_derivation);
        viewIds.put(24, R.id.view_re_token_derivation);
        // Codes 25 to 28 are absent. The mapping resumes at 29 and runs without gaps up to 45.
        viewIds.put(29, R.id.view_multi_instance);
        viewIds.put(30, R.id.view_rename_instance);
        viewIds.put(31, R.id.view_language_selection);
        viewIds.put(32, R.id.view_offline_activation_password);
        viewIds.put(33, R.id.view_online_activation_password);
        viewIds.put(34, R.id.view_qrcode_activation_password);
        viewIds.put(35, R.id.view_restart_after_warning);
        viewIds.put(36, R.id.view_multi_device_license_activation_flashing);
        viewIds.put(37, R.id.view_multi_device_license_activation_result);
        viewIds.put(38, R.id.view_multi_device_instance_activation_flashing);
        viewIds.put(39, R.id.view_multi_device_instance_activation_password);
        viewIds.put(40, R.id.view_secure_channel_action_flashing);
        viewIds.put(41, R.id.view_secure_channel_action_input_parameter);
        viewIds.put(42, R.id.view_secure_channel_action_result);
        viewIds.put(43, R.id.view_activation_offline_help);
        viewIds.put(44, R.id.view_action_offline_help);
        viewIds.put(45, R.id.view_settings_offline_help);

        // Single commands start at 0. Their puts are interleaved with the numbered blocks below,
        // which is harmless because a HashMap keeps no insertion order and only the key matters.
        commandIds.put(0, R.id.command_cancel);
        commandIds.put(1, R.id.command_online_activation);
        commandIds.put(2, R.id.command_offline_activation);
        commandIds.put(3, R.id.command_qrcode_activation);
        commandIds.put(4, R.id.command_multi_device_activation);
        commandIds.put(5, R.id.command_later);
        commandIds.put(6, R.id.command_always);
        commandIds.put(7, R.id.command_never);
        // Action n has key 99 + n, for n from 1 to 30. For example, setCommandId(view, 104) gives
        // R.id.command_action_5, and key 130 or above has no entry here.
        commandIds.put(100, R.id.command_action_1);
        commandIds.put(101, R.id.command_action_2);
        commandIds.put(102, R.id.command_action_3);
        commandIds.put(103, R.id.command_action_4);
        commandIds.put(104, R.id.command_action_5);
        commandIds.put(105, R.id.command_action_6);
        commandIds.put(106, R.id.command_action_7);
        commandIds.put(107, R.id.command_action_8);
        commandIds.put(108, R.id.command_action_9);
        commandIds.put(109, R.id.command_action_10);
        commandIds.put(110, R.id.command_action_11);
        commandIds.put(111, R.id.command_action_12);
        commandIds.put(112, R.id.command_action_13);
        commandIds.put(113, R.id.command_action_14);
        commandIds.put(114, R.id.command_action_15);
        commandIds.put(115, R.id.command_action_16);
        commandIds.put(116, R.id.command_action_17);
        commandIds.put(117, R.id.command_action_18);
        commandIds.put(118, R.id.command_action_19);
        commandIds.put(119, R.id.command_action_20);
        commandIds.put(120, R.id.command_action_21);
        commandIds.put(121, R.id.command_action_22);
        commandIds.put(122, R.id.command_action_23);
        commandIds.put(123, R.id.command_action_24);
        commandIds.put(124, R.id.command_action_25);
        commandIds.put(125, R.id.command_action_26);
        commandIds.put(126, R.id.command_action_27);
        commandIds.put(127, R.id.command_action_28);
        commandIds.put(128, R.id.command_action_29);
        commandIds.put(129, R.id.command_action_30);
        // The single commands continue at 8, after the action block. Their place in the source
        // does not affect lookup.
        commandIds.put(8, R.id.command_tds);
        commandIds.put(9, R.id.command_settings);
        commandIds.put(10, R.id.command_online);
        // Pending transaction n has key 199 + n, for n from 1 to 20. For example, key 205 gives
        // R.id.command_pending_transaction_6, and key 220 is absent, so it is ignored.
        commandIds.put(200, R.id.command_pending_transaction_1);
        commandIds.put(201, R.id.command_pending_transaction_2);
        commandIds.put(202, R.id.command_pending_transaction_3);
        commandIds.put(203, R.id.command_pending_transaction_4);
        commandIds.put(204, R.id.command_pending_transaction_5);
        commandIds.put(205, R.id.command_pending_transaction_6);
        commandIds.put(206, R.id.command_pending_transaction_7);
        commandIds.put(207, R.id.command_pending_transaction_8);
        commandIds.put(208, R.id.command_pending_transaction_9);
        commandIds.put(209, R.id.command_pending_transaction_10);
        commandIds.put(210, R.id.command_pending_transaction_11);
        commandIds.put(211, R.id.command_pending_transaction_12);
        commandIds.put(212, R.id.command_pending_transaction_13);
        commandIds.put(213, R.id.command_pending_transaction_14);
        commandIds.put(214, R.id.command_pending_transaction_15);
        commandIds.put(215, R.id.command_pending_transaction_16);
        commandIds.put(216, R.id.command_pending_transaction_17);
        commandIds.put(217, R.id.command_pending_transaction_18);
        commandIds.put(218, R.id.command_pending_transaction_19);
        commandIds.put(219, R.id.command_pending_transaction_20);		
        // Single commands continue from 11 to 21. Code 22 is skipped, and the next put is 23.
        commandIds.put(11, R.id.command_provider_info);
        commandIds.put(12, R.id.command_digipass_info);
        commandIds.put(13, R.id.command_change_password);
        commandIds.put(14, R.id.command_reactivation);
        commandIds.put(15, R.id.command_sync_time_manual);
        commandIds.put(16, R.id.command_sync_time_auto);
        commandIds.put(17, R.id.command_ok);
        commandIds.put(18, R.id.command_start);
        commandIds.put(19, R.id.command_token_derivation);
        commandIds.put(20, R.id.command_dpplus_enable);
        commandIds.put(21, R.id.command_dpplus);
        // Code 22 has no entry, so setCommandId(view, 22) does nothing.
        commandIds.put(23, R.id.command_select);
        commandIds.put(24, R.id.command_online_help_activation);
        // Instance n has key 299 + n, for n from 1 to 20. For example, key 300 gives
        // R.id.command_instance_1 and key 319 gives R.id.command_instance_20.
        commandIds.put(300, R.id.command_instance_1);
        commandIds.put(301, R.id.command_instance_2);
        commandIds.put(302, R.id.command_instance_3);
        commandIds.put(303, R.id.command_instance_4);
        commandIds.put(304, R.id.command_instance_5);
        commandIds.put(305, R.id.command_instance_6);
        commandIds.put(306, R.id.command_instance_7);
        commandIds.put(307, R.id.command_instance_8);
        commandIds.put(308, R.id.command_instance_9);
        commandIds.put(309, R.id.command_instance_10);
        commandIds.put(310, R.id.command_instance_11);
        commandIds.put(311, R.id.command_instance_12);
        commandIds.put(312, R.id.command_instance_13);
        commandIds.put(313, R.id.command_instance_14);
        commandIds.put(314, R.id.command_instance_15);
        commandIds.put(315, R.id.command_instance_16);
        commandIds.put(316, R.id.command_instance_17);
        commandIds.put(317, R.id.command_instance_18);
        commandIds.put(318, R.id.command_instance_19);
        commandIds.put(319, R.id.command_instance_20);		
        // The last single commands, 25 to 29. With these, every code from 0 to 29 is mapped except
        // 22.
        commandIds.put(25, R.id.command_add_instance);
        commandIds.put(26, R.id.command_rename_instance);			
        commandIds.put(27, R.id.command_delete_instance);
        commandIds.put(28, R.id.command_secure_channel_action);
        commandIds.put(29, R.id.command_timer_finished);
        // Language choice n has key 399 + n, for n from 1 to 20. For example, key 402 gives
        // R.id.command_language_selection_3.
        commandIds.put(400, R.id.command_language_selection_1);
        commandIds.put(401, R.id.command_language_selection_2);
        commandIds.put(402, R.id.command_language_selection_3);
        commandIds.put(403, R.id.command_language_selection_4);
        commandIds.put(404, R.id.command_language_selection_5);
        commandIds.put(405, R.id.command_language_selection_6);
        commandIds.put(406, R.id.command_language_selection_7);
        commandIds.put(407, R.id.command_language_selection_8);
        commandIds.put(408, R.id.command_language_selection_9);
        commandIds.put(409, R.id.command_language_selection_10);
        commandIds.put(410, R.id.command_language_selection_11);
        commandIds.put(411, R.id.command_language_selection_12);
        commandIds.put(412, R.id.command_language_selection_13);
        commandIds.put(413, R.id.command_language_selection_14);
        commandIds.put(414, R.id.command_language_selection_15);
        commandIds.put(415, R.id.command_language_selection_16);
        commandIds.put(416, R.id.command_language_selection_17);
        commandIds.put(417, R.id.command_language_selection_18);
        commandIds.put(418, R.id.command_language_selection_19);
        commandIds.put(419, R.id.command_language_selection_20);			
		// This is the only forty-item block: entry n has key 499 + n, for n from 1 to 40. Key 539
		// gives R.id.command_activation_offline_help_40, and 540 has no entry.
		commandIds.put(500, R.id.command_activation_offline_help_1);
        commandIds.put(501, R.id.command_activation_offline_help_2);
        commandIds.put(502, R.id.command_activation_offline_help_3);
        commandIds.put(503, R.id.command_activation_offline_help_4);
        commandIds.put(504, R.id.command_activation_offline_help_5);
        commandIds.put(505, R.id.command_activation_offline_help_6);
        commandIds.put(506, R.id.command_activation_offline_help_7);
        commandIds.put(507, R.id.command_activation_offline_help_8);
        commandIds.put(508, R.id.command_activation_offline_help_9);
        commandIds.put(509, R.id.command_activation_offline_help_10);
        commandIds.put(510, R.id.command_activation_offline_help_11);
        commandIds.put(511, R.id.command_activation_offline_help_12);
        commandIds.put(512, R.id.command_activation_offline_help_13);
        commandIds.put(513, R.id.command_activation_offline_help_14);
        commandIds.put(514, R.id.command_activation_offline_help_15);
        commandIds.put(515, R.id.command_activation_offline_help_16);
        commandIds.put(516, R.id.command_activation_offline_help_17);
        commandIds.put(517, R.id.command_activation_offline_help_18);
        commandIds.put(518, R.id.command_activation_offline_help_19);
        commandIds.put(519, R.id.command_activation_offline_help_20);
        commandIds.put(520, R.id.command_activation_offline_help_21);
        commandIds.put(521, R.id.command_activation_offline_help_22);
        commandIds.put(522, R.id.command_activation_offline_help_23);
        commandIds.put(523, R.id.command_activation_offline_help_24);
        commandIds.put(524, R.id.command_activation_offline_help_25);
        commandIds.put(525, R.id.command_activation_offline_help_26);
        commandIds.put(526, R.id.command_activation_offline_help_27);
        commandIds.put(527, R.id.command_activation_offline_help_28);
        commandIds.put(528, R.id.command_activation_offline_help_29);
        commandIds.put(529, R.id.command_activation_offline_help_30);			
        commandIds.put(530, R.id.command_activation_offline_help_31);
        commandIds.put(531, R.id.command_activation_offline_help_32);
        commandIds.put(532, R.id.command_activation_offline_help_33);
        commandIds.put(533, R.id.command_activation_offline_help_34);
        commandIds.put(534, R.id.command_activation_offline_help_35);
        commandIds.put(535, R.id.command_activation_offline_help_36);
        commandIds.put(536, R.id.command_activation_offline_help_37);
        commandIds.put(537, R.id.command_activation_offline_help_38);
        commandIds.put(538, R.id.command_activation_offline_help_39);
        commandIds.put(539, R.id.command_activation_offline_help_40);		
		// Entry n has key 599 + n, for n from 1 to 20. For example, key 610 gives
		// R.id.command_action_offline_help_11.
		commandIds.put(600, R.id.command_action_offline_help_1);
        commandIds.put(601, R.id.command_action_offline_help_2);
        commandIds.put(602, R.id.command_action_offline_help_3);
        commandIds.put(603, R.id.command_action_offline_help_4);
        commandIds.put(604, R.id.command_action_offline_help_5);
        commandIds.put(605, R.id.command_action_offline_help_6);
        commandIds.put(606, R.id.command_action_offline_help_7);
        commandIds.put(607, R.id.command_action_offline_help_8);
        commandIds.put(608, R.id.command_action_offline_help_9);
        commandIds.put(609, R.id.command_action_offline_help_10);
        commandIds.put(610, R.id.command_action_offline_help_11);
        commandIds.put(611, R.id.command_action_offline_help_12);
        commandIds.put(612, R.id.command_action_offline_help_13);
        commandIds.put(613, R.id.command_action_offline_help_14);
        commandIds.put(614, R.id.command_action_offline_help_15);
        commandIds.put(615, R.id.command_action_offline_help_16);
        commandIds.put(616, R.id.command_action_offline_help_17);
        commandIds.put(617, R.id.command_action_offline_help_18);
        commandIds.put(618, R.id.command_action_offline_help_19);
        commandIds.put(619, R.id.command_action_offline_help_20);		
		// Entry n has key 699 + n, for n from 1 to 20. Key 719 is the highest command code mapped
		// in the whole table.
		commandIds.put(700, R.id.command_settings_offline_help_1);
        commandIds.put(701, R.id.command_settings_offline_help_2);
        commandIds.put(702, R.id.command_settings_offline_help_3);
        commandIds.put(703, R.id.command_settings_offline_help_4);
        commandIds.put(704, R.id.command_settings_offline_help_5);
        commandIds.put(705, R.id.command_settings_offline_help_6);
        commandIds.put(706, R.id.command_settings_offline_help_7);
        commandIds.put(707, R.id.command_settings_offline_help_8);
        commandIds.put(708, R.id.command_settings_offline_help_9);
        commandIds.put(709, R.id.command_settings_offline_help_10);
        commandIds.put(710, R.id.command_settings_offline_help_11);
        commandIds.put(711, R.id.command_settings_offline_help_12);
        commandIds.put(712, R.id.command_settings_offline_help_13);
        commandIds.put(713, R.id.command_settings_offline_help_14);
        commandIds.put(714, R.id.command_settings_offline_help_15);
        commandIds.put(715, R.id.command_settings_offline_help_16);
        commandIds.put(716, R.id.command_settings_offline_help_17);
        commandIds.put(717, R.id.command_settings_offline_help_18);
        commandIds.put(718, R.id.command_settings_offline_help_19);
        commandIds.put(719, R.id.command_settings_offline_help_20);		

        // String keys are matched by String.equals, so case and spelling must match the caller's
        // key exactly. "resultresponse", for example, finds nothing, and the view keeps its id.
        labelIds.put("GetActivationDataWaitMessage", R.id.label_GetActivationDataWaitMessage);
        labelIds.put("OnlineServerActivationWaitMessage", R.id.label_OnlineServerActivationWaitMessage);
        labelIds.put("ResultResponse", R.id.label_ResultResponse);
        labelIds.put("ResultHostCode", R.id.label_ResultHostCode);
        labelIds.put("ResultRemainingTime", R.id.label_ResultRemainingTime);
        labelIds.put("ClipboardCopyResponse", R.id.label_ClipboardCopyResponse);
        labelIds.put("ClipboardCopyHostCode", R.id.label_ClipboardCopyHostCode);
        labelIds.put("ClipboardCopySerial", R.id.label_ClipboardCopySerial);
        labelIds.put("TDSChoiceMessage", R.id.label_TDSChoiceMessage);
        labelIds.put("TDSChoiceAlways", R.id.label_TDSChoiceAlways);
        labelIds.put("TDSChoiceNever", R.id.label_TDSChoiceNever);
        labelIds.put("TDSChoiceLater", R.id.label_TDSChoiceLater);
        labelIds.put("GetTDSListWaitMessage", R.id.label_GetTDSListWaitMessage);
        // The key is spelled "TransactionValidationtWaitMessage", with the extra letter. The
        // caller must pass exactly this text, and this key, the resource name and the caller's key
        // must change together.
        labelIds.put("TransactionValidationtWaitMessage", R.id.label_TransactionValidationtWaitMessage);
        labelIds.put("ReceivedHostCode", R.id.label_ReceivedHostCode);
        labelIds.put("GetServerTimeWaitMessage", R.id.label_GetServerTimeWaitMessage);
        labelIds.put("ServerTime", R.id.label_ServerTime);
        labelIds.put("SerialNumber", R.id.label_SerialNumber);
        labelIds.put("ApplicationCounter", R.id.label_ApplicationCounter);
        labelIds.put("PhoneGMTTime", R.id.label_PhoneGMTTime);
        labelIds.put("ClientServerTimeShift", R.id.label_ClientServerTimeShift);
        labelIds.put("RegistrationIdentifier", R.id.label_RegistrationIdentifier);
        labelIds.put("UserIdentifier", R.id.label_UserIdentifier);
        labelIds.put("ProviderInfo", R.id.label_ProviderInfo);
        labelIds.put("Build", R.id.label_Build);
        labelIds.put("EnableMessage", R.id.label_EnableMessage);
        labelIds.put("ConfirmationMessage", R.id.label_ConfirmationMessage);
        labelIds.put("MultiDeviceLicenseActivationSuccess", R.id.label_MultiDeviceLicenseActivationSuccess);
        labelIds.put("MultiDeviceLicenseActivationScanImageMessage", R.id.label_MultiDeviceLicenseActivationScanImageMessage);
        labelIds.put("ReplaceInstanceConfirmationMessage", R.id.label_ReplaceInstanceConfirmationMessage);
        labelIds.put("WarningMessage", R.id.label_WarningMessage);
        labelIds.put("PressOkMessage", R.id.label_PressOkMessage);
        labelIds.put("DeleteInstanceConfirmationMessage", R.id.label_DeleteInstanceConfirmationMessage);
        labelIds.put("InternalValidationWaitMessage", R.id.label_InternalValidationWaitMessage);
        // The numbered counter keys have no underscore ("ApplicationCounter1"), while the resource
        // ids have one (label_ApplicationCounter_1). The key is written in the caller's form, not
        // the resource's.
        labelIds.put("ApplicationCounter1", R.id.label_ApplicationCounter_1);
        labelIds.put("ApplicationCounter2", R.id.label_ApplicationCounter_2);
        labelIds.put("ApplicationCounter3", R.id.label_ApplicationCounter_3);
        labelIds.put("ApplicationCounter4", R.id.label_ApplicationCounter_4);
        labelIds.put("ApplicationCounter5", R.id.label_ApplicationCounter_5);
        labelIds.put("ApplicationCounter6", R.id.label_ApplicationCounter_6);
        labelIds.put("ApplicationCounter7", R.id.label_ApplicationCounter_7);
        labelIds.put("ApplicationCounter8", R.id.label_ApplicationCounter_8);		

        // These keys are looked up without the "dynamic_" prefix. setLabelId(view,
        // "dynamic_ResultResponse") and setDynamicId(view, "ResultResponse") both reach
        // R.id.dynamic_ResultResponse.
        dynamicIds.put("ResultResponse", R.id.dynamic_ResultResponse);
        dynamicIds.put("ResultHostCode", R.id.dynamic_ResultHostCode);
        dynamicIds.put("TDSList", R.id.dynamic_TDSList);
        dynamicIds.put("TDSDetails", R.id.dynamic_TDSDetails);
        dynamicIds.put("SerialNumber", R.id.dynamic_SerialNumber);
        // As in labelIds, the key has no underscore before the digit while the resource id does.
        // Key "ApplicationCounter8", for example, gives R.id.dynamic_ApplicationCounter_8.
        dynamicIds.put("ApplicationCounter1", R.id.dynamic_ApplicationCounter_1);
        dynamicIds.put("ApplicationCounter2", R.id.dynamic_ApplicationCounter_2);
        dynamicIds.put("ApplicationCounter3", R.id.dynamic_ApplicationCounter_3);
        dynamicIds.put("ApplicationCounter4", R.id.dynamic_ApplicationCounter_4);
        dynamicIds.put("ApplicationCounter5", R.id.dynamic_ApplicationCounter_5);
        dynamicIds.put("ApplicationCounter6", R.id.dynamic_ApplicationCounter_6);
        dynamicIds.put("ApplicationCounter7", R.id.dynamic_ApplicationCounter_7);
        dynamicIds.put("ApplicationCounter8", R.id.dynamic_ApplicationCounter_8);
        dynamicIds.put("PhoneGMTTime", R.id.dynamic_PhoneGMTTime);
        dynamicIds.put("ClientServerTimeShift", R.id.dynamic_ClientServerTimeShift);
        dynamicIds.put("RegistrationIdentifier", R.id.dynamic_RegistrationIdentifier);
        dynamicIds.put("UserIdentifier", R.id.dynamic_UserIdentifier);		
        dynamicIds.put("Build", R.id.dynamic_Build);
        dynamicIds.put("InstanceList", R.id.dynamic_InstanceList);
        dynamicIds.put("LanguageList", R.id.dynamic_LanguageList);
        dynamicIds.put("DeviceCode", R.id.dynamic_DeviceCode);
        dynamicIds.put("Title", R.id.dynamic_Title);
        dynamicIds.put("Keys", R.id.dynamic_Keys);	
        dynamicIds.put("Values", R.id.dynamic_Values);							
        dynamicIds.put("FreeText", R.id.dynamic_FreeText);

        // Each key here is the exact string passed to setErrorId. A key not listed, or with
        // different case, leaves the error view's id unchanged.
        errorIds.put("IdentifierEmpty", R.id.error_IdentifierEmpty);
        errorIds.put("AuthorizationCodeEmpty", R.id.error_AuthorizationCodeEmpty);
        errorIds.put("AuthorizationCodeInvalid", R.id.error_AuthorizationCodeInvalid);
        errorIds.put("ActivationDataMissing", R.id.error_ActivationDataMissing);
        errorIds.put("ActivationDataInconsistent", R.id.error_ActivationDataInconsistent);
        errorIds.put("ActivationDataIncorrectLength", R.id.error_ActivationDataIncorrectLength);
        errorIds.put("ActivationDataIncorrectFormat", R.id.error_ActivationDataIncorrectFormat);
        errorIds.put("EventReactivationCounterIncorrectLength", R.id.error_EventReactivationCounterIncorrectLength);
        errorIds.put("EventReactivationCounterIncorrectFormat", R.id.error_EventReactivationCounterIncorrectFormat);
        errorIds.put("EventReactivationCounterInvalid", R.id.error_EventReactivationCounterInvalid);
        errorIds.put("ActivationPasswordEmpty", R.id.error_ActivationPasswordEmpty);
        errorIds.put("ActivationPasswordInvalid", R.id.error_ActivationPasswordInvalid);
        errorIds.put("PasswordWeak", R.id.error_PasswordWeak);
        errorIds.put("ConfirmationPasswordIncorrect", R.id.error_ConfirmationPasswordIncorrect);
        errorIds.put("UserIdentifierEmpty", R.id.error_UserIdentifierEmpty);
        errorIds.put("ChallengeEmpty", R.id.error_ChallengeEmpty);
        errorIds.put("StaticVectorIncorrectLength", R.id.error_StaticVectorIncorrectLength);
        errorIds.put("StaticVectorIncorrectFormat", R.id.error_StaticVectorIncorrectFormat);
        errorIds.put("SerialNumberSuffixEmpty", R.id.error_SerialNumberSuffixEmpty);
        errorIds.put("SerialNumberSuffixIncorrectLength", R.id.error_SerialNumberSuffixIncorrectLength);
        errorIds.put("ActivationCodeEmpty", R.id.error_ActivationCodeEmpty);
        errorIds.put("ActivationCodeIncorrectLength", R.id.error_ActivationCodeIncorrectLength);
        errorIds.put("ActivationCodeIncorrectFormat", R.id.error_ActivationCodeIncorrectFormat);
        errorIds.put("ActivationCodeInvalid", R.id.error_ActivationCodeInvalid);
        errorIds.put("ImageInvalid", R.id.error_ImageInvalid);
        errorIds.put("ChallengeTooShort", R.id.error_ChallengeTooShort);
        errorIds.put("ChallengeTooLong", R.id.error_ChallengeTooLong);
        errorIds.put("PasswordWrong", R.id.error_PasswordWrong);
        errorIds.put("PasswordCharactersInvalid", R.id.error_PasswordCharactersInvalid);
        errorIds.put("NewPasswordCharactersInvalid", R.id.error_NewPasswordCharactersInvalid);
        errorIds.put("OldPasswordCharactersInvalid", R.id.error_OldPasswordCharactersInvalid);
        errorIds.put("DataField1TooShort", R.id.error_DataField1TooShort);
        errorIds.put("DataField2TooShort", R.id.error_DataField2TooShort);
        errorIds.put("DataField3TooShort", R.id.error_DataField3TooShort);
        errorIds.put("DataField4TooShort", R.id.error_DataField4TooShort);
        errorIds.put("DataField5TooShort", R.id.error_DataField5TooShort);
        errorIds.put("DataField6TooShort", R.id.error_DataField6TooShort);
        errorIds.put("DataField7TooShort", R.id.error_DataField7TooShort);
        errorIds.put("DataField8TooShort", R.id.error_DataField8TooShort);
        errorIds.put("DataFieldsNotContiguous", R.id.error_DataFieldsNotContiguous);
        errorIds.put("DataFieldsCharactersInvalid", R.id.error_DataFieldsCharactersInvalid);
        errorIds.put("TDSListEmpty", R.id.error_TDSListEmpty);
        errorIds.put("TDSInvalidDataFields", R.id.error_TDSInvalidDataFields);
        errorIds.put("TDSInvalidDataFieldsNumber", R.id.error_TDSInvalidDataFieldsNumber);
        errorIds.put("OldPasswordEmpty", R.id.error_OldPasswordEmpty);
        errorIds.put("OldPasswordTooShort", R.id.error_OldPasswordTooShort);
        errorIds.put("NewPasswordEmpty", R.id.error_NewPasswordEmpty);
        errorIds.put("NewPasswordTooShort", R.id.error_NewPasswordTooShort);
        errorIds.put("PasswordEmpty", R.id.error_PasswordEmpty);
        errorIds.put("PasswordTooShort", R.id.error_PasswordTooShort);
        errorIds.put("ApplicationLocked", R.id.error_ApplicationLocked);
        errorIds.put("NetworkNotReachable", R.id.error_NetworkNotReachable);
        errorIds.put("HttpError", R.id.error_HttpError);
        errorIds.put("InternalValidationError", R.id.error_InternalValidationError);
        errorIds.put("CouldNotParseHTTPResponse", R.id.error_CouldNotParseHTTPResponse);
        errorIds.put("CouldNotInitializeServerTime", R.id.error_CouldNotInitializeServerTime);
        errorIds.put("AutoLaunchError", R.id.error_AutoLaunchError);
        errorIds.put("AutoLaunchSerialNumberNotFound", R.id.error_AutoLaunchSerialNumberNotFound);
        errorIds.put("InstanceNameEmpty", R.id.error_InstanceNameEmpty);
        errorIds.put("InstanceNameAlreadyUsed", R.id.error_InstanceNameAlreadyUsed);
        errorIds.put("SerialNumberAlreadyActivated", R.id.error_SerialNumberAlreadyActivated);
        errorIds.put("RootDetection", R.id.error_RootDetection);
        errorIds.put("InternalError", R.id.error_InternalError);
        errorIds.put("TokenDerivationNotSupported", R.id.error_TokenDerivationNotSupported);
        errorIds.put("SVModified", R.id.error_SVModified);
        errorIds.put("MultiDeviceActivationCryptoApplicationIndexIncorrect", R.id.error_MultiDeviceActivationCryptoApplicationIndexIncorrect);
        errorIds.put("MultiDeviceLicenseActivationMessageImageNotValid", R.id.error_MultiDeviceLicenseActivationMessageImageNotValid);
        errorIds.put("MultiDeviceLicenseActivationMessageSignatureNotValid", R.id.error_MultiDeviceLicenseActivationMessageSignatureNotValid);
        errorIds.put("MultiDeviceLicenseActivationMessageGroupIncorrect", R.id.error_MultiDeviceLicenseActivationMessageGroupIncorrect);
        errorIds.put("MultiDeviceInstanceActivationMessageImageNotValid", R.id.error_MultiDeviceInstanceActivationMessageImageNotValid);
        errorIds.put("MultiDeviceInstanceActivationMessageLicenseIncorrect", R.id.error_MultiDeviceInstanceActivationMessageLicenseIncorrect);
        errorIds.put("MultiDeviceInstanceActivationMessageSignatureNotValid", R.id.error_MultiDeviceInstanceActivationMessageSignatureNotValid);
        errorIds.put("MultiDeviceInstanceActivationMessageDeviceIdIncorrect", R.id.error_MultiDeviceInstanceActivationMessageDeviceIdIncorrect);
        errorIds.put("ReplaceInstanceNotPermitted", R.id.error_ReplaceInstanceNotPermitted);
        errorIds.put("MultiInstanceNotPermitted", R.id.error_MultiInstanceNotPermitted);
        errorIds.put("CameraMandatory", R.id.error_CameraMandatory);
        errorIds.put("TransactionMessageImageNotValid", R.id.error_TransactionMessageImageNotValid);
        errorIds.put("TransactionMessageLicenseIncorrect", R.id.error_TransactionMessageLicenseIncorrect);
        errorIds.put("TransactionMessageSignatureNotValid", R.id.error_TransactionMessageSignatureNotValid);
        errorIds.put("TransactionMessageNotValid", R.id.error_TransactionMessageNotValid);
        errorIds.put("TransactionMessageCryptoApplicationIndexIncorrect", R.id.error_TransactionMessageCryptoApplicationIndexIncorrect);
        errorIds.put("DeactivateMessageLicenseIncorrect", R.id.error_DeactivateMessageLicenseIncorrect);
        errorIds.put("DeactivateMessageSignatureNotValid", R.id.error_DeactivateMessageSignatureNotValid);
        errorIds.put("DeactivateMessageInstanceIncorrect", R.id.error_DeactivateMessageInstanceIncorrect);		
        errorIds.put("DeactivateMessageNotValid", R.id.error_DeactivateMessageNotValid);
    }

    /**
     * A code missing from fieldIds, or a null field, does nothing. For example, code 16, which
     * falls in the gap before 100, leaves the field's id as it was.
     */
    public static void setFieldId(EditText viewField, int id) {
        if (fieldIds.containsKey(id))
            if (viewField != null) {
                // The value is boxed in the raw map, so it is cast to Integer and unboxed. The
                // containsKey check above guarantees get returns a non-null value, so the unboxing
                // cannot throw.
                viewField.setId(((Integer) fieldIds.get(id)).intValue());
            }
    }

    /**
     * Uses the same codes as setFieldId. Calling both with one code gives a field and its title
     * their matching ids. Each call is independent, so either can be made first.
     */
    public static void setTitleFieldId(TextView viewField, int id) {
        if (titleFieldIds.containsKey(id)) {
            if (viewField != null) {
                viewField.setId(((Integer) titleFieldIds.get(id)).intValue());
            }
        }
    }

    /**
     * Gives a screen's root view its id. For example, setViewId(root, 17) sets R.id.view_result,
     * and setViewId(root, 25) changes nothing, because 25 has no entry.
     */
    public static void setViewId(View view, int id) {
        if (viewIds.containsKey(id)) {
            if (view != null) {
                view.setId(((Integer) viewIds.get(id)).intValue());
            }
        }
    }

    /**
     * Accepts any View, since commands may be buttons or other clickable views. For example,
     * setCommandId(button, 300) sets R.id.command_instance_1, and setCommandId(button, 22) leaves
     * the button's id unchanged.
     */
    public static void setCommandId(View view, int id) {
        if (commandIds.containsKey(id))
            if (view != null) {
                view.setId(((Integer) commandIds.get(id)).intValue());
            }
    }

    // Labels prefixed with "dynamic_" are looked up in the dynamic map without the prefix.
    public static void setLabelId(View view, String label) {
        // Unlike the other setters, this checks both arguments before any lookup, so a null view
        // or null label does nothing. The other setters handle a null key because
        // HashMap.containsKey returns false for null when no null key was put.
        if (view != null && label != null) {
            // The prefix picks the table. A label starting with "dynamic_" is never looked up in
            // labelIds, even if the rest of it would match a label key.
            if (label.startsWith("dynamic_")) {
                // String.replace removes every occurrence of "dynamic_", not only the leading one.
                // For the present keys, such as "dynamic_TDSList", this gives "TDSList". A key
                // without a match in dynamicIds, such as "dynamic_Foo", sets nothing and does not
                // fall back to labelIds.
                String key = label.replace("dynamic_", "");
                if (dynamicIds.containsKey(key)) {
                    view.setId(((Integer) dynamicIds.get(key)).intValue());
                }
            } else if (labelIds.containsKey(label)) {
                view.setId(((Integer) labelIds.get(label)).intValue());
            }
        }
    }

    /**
     * Takes the key without the "dynamic_" prefix. Passing "dynamic_Title" here finds nothing,
     * because only "Title" is in dynamicIds.
     */
    public static void setDynamicId(View view, String id) {
        if (dynamicIds.containsKey(id))
            if (view != null) {
                view.setId(((Integer) dynamicIds.get(id)).intValue());
            }
    }

    /**
     * Looks up only errorIds. For example, setErrorId(view, "PasswordWeak") sets
     * R.id.error_PasswordWeak, while a null or unknown key fails containsKey and leaves the view
     * unchanged.
     */
    public static void setErrorId(View view, String id) {
        if (errorIds.containsKey(id))
            if (view != null) {
                view.setId(((Integer) errorIds.get(id)).intValue());
            }
    }

}
