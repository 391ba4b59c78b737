/*
 * Collects the string keys, request codes, tab and filter indexes, role and object URLs and status
 * texts that other classes share, plus three arrays. The strings and ints are compile-time
 * constants; DRAWER_STRINGS, TAB_TYPE and TEMPLATE_ACTIONS are built when the class initializes.
 * DRAWER_STRINGS is filled from application resources at that moment, so App.getApplication() must
 * already return the application before the class is first initialized. updateDrawerStrings later
 * refreshes the same two slots in place.
 */
package com.melritia.libuic8.util;

import androidx.annotation.IntDef;

import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class Constants {
    public static final String KEY_SSO = "key.sso";
    /**
     * Every SHARED_ value starts with a dotted, package-style prefix, and no two of them are
     * equal, so each constant names its own entry.
     */
    public static final String SHARED_START_LOGIN = "com.melritia.preferences.libuic8.start.login";
    /**
     * The codes 1000, 100 and 101 differ from each other and from END_SESSION_REQUEST_CODE (1013),
     * so code that compares against them can tell each case apart.
     */
    public static final int CODE_DETAIL_ACTIVITY = 1000;
    public static final int RESULT_CODE_PHOTO = 100;
    public static final int RESULT_CODE_GALLERY = 101;
    public static final String SHARED_TEMPLATES_ADDED = "com.melritia.preferences.templates_audit.added";
    public static final String SHARED_UPDATE_START = "com.melritia.update.start";
    public static final String SHARED_UPDATE_FINISH = "com.melritia.update.finish";
    public static final String SHARED_DATA_CHANGED = "com.melritia.data.changed";
    public static final String SHARED_MENU_IS_ALL = "com.melritia.data.is_all";
    public static final String SHARED_FACTORY_ADDED = "com.melritia.preferences.libuic8.added";
    public static final String SHARED_SVG_PAGE = "com.melritia.svg.last";
    /**
     * Not the same text as SHARED_REUSE_LOGIN below: this value lacks the libuic8 segment, so the
     * two name separate entries.
     */
    public static final String SHARED_FACTORY_AUDIT_REUSE_LOGIN = "com.melritia.preferences.reuse.login";
    public static final String SHARED_libuic8_NEW = "com.melritia.preferences.libuic8.new";
    public static final String SHARED_MAP_URL = "com.melritia.preferences.libuic8.map.url";
    public static final String SHARED_LAST_TAB = "com.melritia.preferences.libuic8.tab";
    public static final String SHARED_SHOW_FILTER = "com.melritia.preferences.libuic8.show.filter";
    public static final String SHARED_SHOW_STRUCTURE = "com.melritia.preferences.libuic8.show.structure";
    public static final String SHARED_MODE = "com.melritia.preferences.libuic8.mode";
    public static final String SHARED_STYLE_FAV_ONLY = "com.melritia.preferences.libuic8.style.favonly";
    public static final String SHARED_STYLE_ACTIVE_ONLY = "com.melritia.preferences.libuic8.style.activeonly";
    public static final String SHARED_MATERIAL_ACTIVE_ONLY = "com.melritia.preferences.libuic8.material.activeonly";
    /**
     * The seven SHARED_DOCUMENT_REVISIONS values below all begin with this text, so a startsWith
     * test on SHARED_DOCUMENT matches eight keys, not one.
     */
    public static final String SHARED_DOCUMENT = "com.melritia.preferences.libuic8.document";
    public static final String SHARED_REVIEW = "com.melritia.preferences.libuic8.review";
    public static final String SHARED_ROLES_WARNING = "com.melritia.preferences.libuic8.roles.warning";
    public static final String SHARED_REUSE_LOGIN = "com.melritia.preferences.libuic8.reuse.login";
    /**
     * This value extends SHARED_REVIEW's text with ".review", so a prefix match on SHARED_REVIEW
     * also matches it; the same holds for SHARED_STYLE_SELECTED_NODE_ARRAY against
     * SHARED_STYLE_SELECTED_NODE.
     */
    public static final String SHARED_REVIEW_REVIEW = "com.melritia.preferences.libuic8.review.review";
    public static final String SHARED_DOCUMENT_REVISIONS = "com.melritia.preferences.libuic8.document.revisions";
    public static final String SHARED_DOCUMENT_REVISIONS_MENU = "com.melritia.preferences.libuic8.document.revisions.menu";
    public static final String SHARED_DOCUMENT_REVISIONS_LIST_ITEM = "com.melritia.preferences.libuic8.document.revisions.list.item";
    public static final String SHARED_DOCUMENT_REVISIONS_LIST_ALL = "com.melritia.preferences.libuic8.document.revisions.list.all";
    public static final String SHARED_DOCUMENT_REVISIONS_TITLE = "com.melritia.preferences.libuic8.document.revisions.title";
    public static final String SHARED_DOCUMENT_REVISIONS_NUMBER = "com.melritia.preferences.libuic8.document.revisions.number";
    public static final String SHARED_DOCUMENT_REVISIONS_CHILD_TYPE = "com.melritia.preferences.libuic8.document.revisions.child.type";
    public static final String SHARED_STYLE_SELECTED_NODE = "com.melritia.preferences.libuic8.style.node";
    public static final String SHARED_STYLE_SELECTED_NODE_ARRAY = "com.melritia.preferences.libuic8.style.node.array";

    /**
     * SHARED_OR_QUESTION_SUB_SECTION's value does not start with SHARED_OR_QUESTION_SECTION's,
     * because "sub" comes before "section" in it.
     */
    public static final String SHARED_OR_QUESTION_SECTION = "com.melritia.preferences.libuic8.or.question.section";
    public static final String SHARED_OR_QUESTION_SUB_SECTION = "com.melritia.preferences.libuic8.or.question.sub.section";
    public static final String SHARED_SAMPLE_BUSINESS_OBJECT = "com.melritia.preferences.libuic8.sample.business.object";
    public static final String SHARED_SAMPLE_FORM_DEFINITION = "com.melritia.preferences.libuic8.sample.form.definition";
    public static final String SHARED_SAMPLE_ATTRIBUTES_INFO_LIST = "com.melritia.preferences.libuic8.sample.attributes.info.list";
    public static final String SHARED_SAMPLE_COLORWAY_SETTINGS = "com.melritia.preferences.libuic8.sample.colorway.setting";



    /**
     * RETURNED_NODES uses the library's package as its prefix, while the two attribute names below
     * use a short UIAttr. prefix instead.
     */
    public static final String RETURNED_NODES = "com.melritia.libuic8.returned_nodes";
    public static final String ATTRIBUTE_IS_OFFLINE_DATA = "UIAttr.isofflinedata";
    public static final String ATTRIBUTE_IS_SYNCED = "UIAttr.synced";

    /**
     * BUNDLE_KEY_TITLE here is a different text from DlgChooseItem.BUNDLE_KEY_TITLE, so a value
     * stored under one is not found under the other.
     */
    public static final String BUNDLE_KEY_SUB_TITLE = "com.melritia.libuic8.bundle.sub.title";
    public static final String BUNDLE_KEY_TITLE = "com.melritia.libuic8.bundle.title";
    public static final String BUNDLE_KEY_TITLE_ID = "com.melritia.libuic8.bundle.title_id";
    public static final String BUNDLE_KEY_POSITION = "com.melritia.libuic8.bundle.position";
    public static final String BUNDLE_KEY_FRAGMENT = "com.melritia.libuic8.bundle.fragment";

    public static final String INTENT_KEY_NODE_FACTORY = "com.melritia.libuic8.intent.factory_node";
    public static final String INTENT_KEY_NODE_IMAGE_PAGER = "com.melritia.libuic8.intent.image.pager";

    public static final String INTENT_KEY_NODE_SELECTED_REVIEW = "com.melritia.libuic8.selected.review";
    public static final String INTENT_KEY_NODE_SELECTED_PAGE = "com.melritia.libuic8.selected.page";

    public static final String INTENT_KEY_NODE_IMAGE = "com.melritia.libuic8.intent.image";
    public static final String INTENT_KEY_NODE_IMAGE_ITEMKEY = "com.melritia.libuic8.intent.nodeimage.itemkey";
    public static final String INTENT_KEY_NODE_IMAGE_ORQUESTION = "com.melritia.libuic8.intent.factory_image.orquestion";
    public static final String INTENT_KEY_NODE_ORQUESTION_URL = "com.melritia.libuic8.intent.factory_image.orquestion.url";
    public static final String INTENT_KEY_NODE_IMAGE_SEASON = "com.melritia.libuic8.intent.nodeimage.season";
    public static final String INTENT_KEY_IMAGE_FOLDER = "com.melritia.libuic8.intent.image_folder";

    public static final String INTENT_KEY_QUESTIONS_ADAPTER = "com.melritia.libuic8.intent.factory.node.adapter";
    public static final String INTENT_KEY_NODE_PRODUCT_SPEC_ADMIN = "com.melritia.libuic8.intent.product.spec.admin";
    public static final String INTENT_KEY_QUESTIONS_ADAPTER_ROW = "com.melritia.libuic8.intent.factory.node.row";
    public static final String INTENT_KEY_NODE_FROZEN = "com.melritia.libuic8.intent.factory.node.frozen";
    public static final String INTENT_KEY_SVG_EMPTY = "com.melritia.libuic8.intent.svg.empty";
    public static final String INTENT_KEY_NODE_SIZE_REVIEW = "com.melritia.libuic8.intent.size.review";
    /**
     * Although it sits with the intent keys, this value carries a bundle segment; it still equals
     * no BUNDLE_KEY_ value.
     */
    public static final String INTENT_KEY_HIDE_COLOR = "com.melritia.libuic8.bundle.hidecolor";


    public static final String SVG_VERSIONS = "com.melritia.libuic8.svg_versions";
    public static final String SVG_CURRENT_SELECTION = "com.melritia.libuic8.svg_current_selection";
    public static final String SVG_VERSION_NUMBER = "com.melritia.libuic8.svg_version_number";

    /**
     * Tab indexes 0 to 3 line up with positions in TAB_TYPE, e.g. TAB_FAVORITES (2) gives
     * "Favorite" and TAB_SEARCH (3) gives "_CS_Site".
     */
    public static final int TAB_STRUCTURED_STYLES = 0;
    public static final int TAB_STYLES = 1;
    public static final int TAB_FAVORITES = 2;
    public static final int TAB_SEARCH = 3;

    /**
     * Positions 0 and 1 both hold "Style", so the type text alone cannot tell
     * TAB_STRUCTURED_STYLES from TAB_STYLES. The array reference is final, but its elements can
     * still be reassigned.
     */
    public static final String[] TAB_TYPE = {"Style", "Style", "Favorite", "_CS_Site"};

    /**
     * Equals the text String.valueOf gives for a null reference, so it can be compared with values
     * that were turned into strings from null.
     */
    public static final String NULL_SMALL_STRING = "null";
    public static final String KEY_FILTER = "com.melritia.libuic8.key.filter";
    public static final String KEY_FILTER_CHANGED = "com.melritia.libuic8.key.filter.changed";
    public static final int FILTER_FLAGGED = 0;
    public static final int FILTER_UNANSWERED = 1;
    /**
     * Each arrow is a one-character string written as a Unicode escape; the expanded and collapsed
     * states use different characters, so comparing a label with either tells the state.
     */
    public static final String ARROW_EXPANED = "\u02c5";
    public static final String ARROW_NOT_EXPANED = "\u02c3";

    /**
     * DEFAULT_MAX_LIST_SIZE (200) is four times DEFAULT_LIST_QUERY_SIZE (50).
     */
    public static final int DEFAULT_LIST_QUERY_SIZE = 50;
    public static final int DEFAULT_MAX_LIST_SIZE = 200;

    /**
     * Evaluated at compile time to 600000, well inside int range.
     */
    public static final int SESSION_TIMEOUT = 10 * 60 * 1000;

    public static final int END_SESSION_REQUEST_CODE = 1013;
    public static final String LATEST_REVISION = "LatestRevision";

    public static final String CHILD_CREATEFORMDEFINITION = "Child:CreateFormDefinition";
    /**
     * The locale and role URLs are built by compile-time concatenation; e.g.
     * ROLE_INSPECTION_EDITOR is this prefix followed by "Role/Inspection Editor", with the space
     * kept as is and not percent-encoded.
     */
    public static final String C8_URL_PREFIX = "centric://REFLECTION/INSTANCE/";
    public static final String C8_URL_LOCALE = C8_URL_PREFIX + "Locale";

    /**
     * The two administrator entries use the User/ and Group/ segments and the rest use Role/, so
     * code that reads the text after the prefix must allow for all three.
     */
    public static final String ROLE_ADMINISTRATOR = C8_URL_PREFIX + "User/Administrator";
    public static final String ROLE_ADMINISTRATOR_GROUP = C8_URL_PREFIX + "Group/SiteAdministrator";
    public static final String ROLE_OPERATIONS_REVIEW_ADMINISTRATOR = C8_URL_PREFIX + "Role/Operations Review Administrator";
    public static final String ROLE_OPERATIONS_REVIEW_EDITOR = C8_URL_PREFIX + "Role/Operations Review Editor";
    public static final String ROLE_OPERATIONS_REVIEW_VIEWER = C8_URL_PREFIX + "Role/Operations Review Viewer";
    public static final String ROLE_OPERATIONS_SAMPLE_EDITOR = C8_URL_PREFIX + "Role/Sample Editor";
    public static final String ROLE_OPERATIONS_SAMPLE_ADMINISTRATOR = C8_URL_PREFIX + "Role/Sample Administrator";

    public static final String ROLE_INSPECTION_ADMINISTRATOR = C8_URL_PREFIX + "Role/Inspection Administrator";
    public static final String ROLE_INSPECTION_VIEWER = C8_URL_PREFIX + "Role/Inspection Viewer";
    public static final String ROLE_INSPECTION_EDITOR = C8_URL_PREFIX + "Role/Inspection Editor";
    public static final String ROLE_INSPECTION_LIBRARY_VIEWER = C8_URL_PREFIX + "Role/Inspection Library Viewer";
    public static final String ROLE_INSPECTION_LIBRARY_ADMINISTRATOR = C8_URL_PREFIX + "Role/Inspection Library Administrator";


    /**
     * SITE_LIBRARY and COLORWAY_SETTING spell out the same text as C8_URL_PREFIX before their
     * path, so startsWith(C8_URL_PREFIX) is true for them. The sample URL has BusinessObject where
     * they have INSTANCE, so it fails that test.
     */
    public static final String URL_BUSINESS_OBJECT_SAMPLE = "centric://REFLECTION/BusinessObject/Sample";
    public static final String URL_BUSINESS_OBJECT_SITE_LIBRARY = "centric://REFLECTION/INSTANCE/LibSourcing/SiteLibrary";
    public static final String URL_BUSINESS_OBJECT_COLORWAY_SETTING = "centric://REFLECTION/INSTANCE/ColorwayConfig/Settings";

    /**
     * Each _FULL status is "OperationsReviewState:" followed by its short form; e.g. removing
     * everything up to and including the colon from STATUS_PENDING_FULL leaves STATUS_PENDING.
     */
    public static final String STATUS_DRAFT_FULL = "OperationsReviewState:Draft";
    public static final String STATUS_DRAFT = "Draft";
    public static final String STATUS_PENDING_FULL = "OperationsReviewState:Pending";
    public static final String STATUS_PENDING = "Pending";
    public static final String STATUS_APPROVED_FULL = "OperationsReviewState:Approved";
    public static final String STATUS_APPROVED = "Approved";

    /**
     * The private constructor keeps callers from creating instances; every member is static.
     */
    private Constants() {
    }

    /**
     * Filled during class initialization, settings first and logout second, so slot 0 matches
     * DRAWER_SETTINGS and slot 1 matches DRAWER_LOGOUT. The text is captured in whatever language
     * the resources resolve to at that moment. There are only these two slots, so
     * DRAWER_LOCALIZATION (2) has no entry here.
     */
    public static final String[] DRAWER_STRINGS = new String[]{
            App.getApplication().getString(R.string.drawer_settings),
            App.getApplication().getString(R.string.drawer_logout)};
    public static final int DRAWER_SETTINGS = 0;
    public static final int DRAWER_LOGOUT = 1;
    public static final int DRAWER_LOCALIZATION = 2;

    /**
     * Position i holds R.id.item_i for i from 0 to 149, so an index maps straight to an id. There
     * are 150 entries, and index 150 or above throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] TEMPLATE_ACTIONS = {
            R.id.item_0,
            R.id.item_1,
            R.id.item_2,
            R.id.item_3,
            R.id.item_4,
            R.id.item_5,
            R.id.item_6,
            R.id.item_7,
            R.id.item_8,
            R.id.item_9,
            R.id.item_10,
            R.id.item_11,
            R.id.item_12,
            R.id.item_13,
            R.id.item_14,
            R.id.item_15,
            R.id.item_16,
            R.id.item_17,
            R.id.item_18,
            R.id.item_19,
            R.id.item_20,
            R.id.item_21,
            R.id.item_22,
            R.id.item_23,
            R.id.item_24,
            R.id.item_25,
            R.id.item_26,
            R.id.item_27,
            R.id.item_28,
            R.id.item_29,
            R.id.item_30,
            R.id.item_31,
            R.id.item_32,
            R.id.item_33,
            R.id.item_34,
            R.id.item_35,
            R.id.item_36,
            R.id.item_37,
            R.id.item_38,
            R.id.item_39,
            R.id.item_40,
            R.id.item_41,
            R.id.item_42,
            R.id.item_43,
            R.id.item_44,
            R.id.item_45,
            R.id.item_46,
            R.id.item_47,
            R.id.item_48,
            R.id.item_49,
            R.id.item_50,
            R.id.item_51,
            R.id.item_52,
            R.id.item_53,
            R.id.item_54,
            R.id.item_55,
            R.id.item_56,
            R.id.item_57,
            R.id.item_58,
            R.id.item_59,
            R.id.item_60,
            R.id.item_61,
            R.id.item_62,
            R.id.item_63,
            R.id.item_64,
            R.id.item_65,
            R.id.item_66,
            R.id.item_67,
            R.id.item_68,
            R.id.item_69,
            R.id.item_70,
            R.id.item_71,
            R.id.item_72,
            R.id.item_73,
            R.id.item_74,
            R.id.item_75,
            R.id.item_76,
            R.id.item_77,
            R.id.item_78,
            R.id.item_79,
            R.id.item_80,
            R.id.item_81,
            R.id.item_82,
            R.id.item_83,
            R.id.item_84,
            R.id.item_85,
            R.id.item_86,
            R.id.item_87,
            R.id.item_88,
            R.id.item_89,
            R.id.item_90,
            R.id.item_91,
            R.id.item_92,
            R.id.item_93,
            R.id.item_94,
            R.id.item_95,
            R.id.item_96,
            R.id.item_97,
            R.id.item_98,
            R.id.item_99,
            R.id.item_100,
            R.id.item_101,
            R.id.item_102,
            R.id.item_103,
            R.id.item_104,
            R.id.item_105,
            R.id.item_106,
            R.id.item_107,
            R.id.item_108,
            R.id.item_109,
            R.id.item_110,
            R.id.item_111,
            R.id.item_112,
            R.id.item_113,
            R.id.item_114,
            R.id.item_115,
            R.id.item_116,
            R.id.item_117,
            R.id.item_118,
            R.id.item_119,
            R.id.item_120,
            R.id.item_121,
            R.id.item_122,
            R.id.item_123,
            R.id.item_124,
            R.id.item_125,
            R.id.item_126,
            R.id.item_127,
            R.id.item_128,
            R.id.item_129,
            R.id.item_130,
            R.id.item_131,
            R.id.item_132,
            R.id.item_133,
            R.id.item_134,
            R.id.item_135,
            R.id.item_136,
            R.id.item_137,
            R.id.item_138,
            R.id.item_139,
            R.id.item_140,
            R.id.item_141,
            R.id.item_142,
            R.id.item_143,
            R.id.item_144,
            R.id.item_145,
            R.id.item_146,
            R.id.item_147,
            R.id.item_148,
            R.id.item_149
    };

    /**
     * Rewrites both slots in place from the current resources. Because the array reference is
     * final and shared, every holder of it sees the new text, e.g. after the resources switch
     * language. Like class initialization, this needs App.getApplication() to return the
     * application.
     */
    public static final void updateDrawerStrings() {
        DRAWER_STRINGS[0] = App.getApplication().getString(R.string.drawer_settings);
        DRAWER_STRINGS[1] = App.getApplication().getString(R.string.drawer_logout);
    }

    /**
     * A source-retention IntDef: lint flags ints marked DRAWER_CMD that are not 0, 1 or 2, and
     * nothing of it is kept in the compiled class.
     */
    @IntDef({DRAWER_SETTINGS, DRAWER_LOGOUT, DRAWER_LOCALIZATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DRAWER_CMD {
    }
}
