/*
 * Holds the library's shared constants: preference keys, request keys and values, JSON response
 * keys, XML operation and query templates, status codes and error texts, plus four static helpers
 * that fill template slots and build a bearer authorization header. Templates use three slot
 * styles: ____PARn____ tokens that getTemplateAny (and getTemplate, which delegates to it) fills
 * by position; FILTERNAME, FILTERVALUE and NODETYPE tokens that getSearchXml fills by name; and %@
 * markers that neither helper touches. Some templates mix the first two styles, so both helpers
 * must run on them. The class is final with a private constructor and keeps no instance state.
 */
package com.melritia.libcentric8.util;

import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * Constants used by library
 */
public final class C8Constants {

    /**
     * Log tag for the error that getTemplateAny writes when a placeholder replacement throws.
     */
    private static final String TAG = "C8Constants";

    /**
     * The value is "centric8". The node URLs and the "centric:" placeholder further down do not
     * begin with this text.
     */
    @NonNull public static final String CENTRIC8_SCHEMA = "centric8";
    /**
     * Allowed values are 0, 1, 2 and 4; DELETE is 4, not 3. Any code that maps these ints to verbs
     * has to match these exact values rather than assume a 0..3 range.
     */
    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;
    public static final int HTTP_PUT = 2;
    public static final int HTTP_DELETE = 4;

    @IntDef({HTTP_GET, HTTP_POST, HTTP_PUT, HTTP_DELETE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpMethod {}


    public static final int URL_POOL_DEFAULT = 10;

    /**
     * Ordinals follow declaration order, from c8InsertRequest at 0 to c8InsertOrUpdateRequest at
     * 4. Anything that stores ordinal() or name() sees different results after constants are
     * reordered or renamed.
     */
    public enum C8DBRequestType {
        c8InsertRequest,
        c8UpdateRequest,
        c8DeleteRequest,
        c8DeleteAllRequest,
        c8InsertOrUpdateRequest
    }

    /**
     * The first constant takes ordinal 0, so the real error constants run from ordinal 1
     * (c8ErrorNoInternetConnection) to 7 (c8ErrorRequestCancel). Adding a constant before the end
     * shifts the ordinal of every constant after it.
     */
    public enum C8WebServiceErroCodes {
        zero_not_exist,
        c8ErrorNoInternetConnection,
        c8ErrorAuthenticatingWithServer,
        c8ErrorEmptyInputValues,
        c8ErrorInvalidNodeResponse,
        c8ErrorEmptyResponse,
        c8ErrorServerError,
        c8ErrorRequestCancel
    }

    /**
     * The four status ints are distinct. Only c8Success is 0, and the other three are negative, so
     * a test such as value < 0 treats cancelled, none and failed alike.
     */
    public static final int c8Failed = -1111;
    public static final int c8None = -2;
    public static final int c8Cancelled = -1;
    public static final int c8Success = 0;

    /**
     * A private constructor together with the final class means no instance can be made; every
     * member is accessed statically.
     */
    private C8Constants() {}

    /**
     * Shared preferences
     */
    @NonNull public static final String SHARED_LOGIN = "com.melritia.preferences.login";
    /**
     * Stored values are found by exact key text. If a value here changes, data saved under the old
     * text is no longer found through this constant.
     */
    @NonNull public static final String SHARED_PASSWORD = "com.melritia.preferences.password";
    @NonNull public static final String SHARED_SEARCH = "com.melritia.preferences.search";
    @NonNull public static final String SHARED_USER_INFO = "com.melritia.preferences.userinfo";
    @NonNull public static final String SHARED_USERNAME = "com.melritia.preferences.username";
    @NonNull public static final String SHARED_IMAGE_SEARCH_NAME = "com.melritia.preferences.image_search_name";
    @NonNull public static final String SHARED_IMAGE_SEARCH_VALUE = "com.melritia.preferences.image_search_value";
    @NonNull public static final String SHARED_URL = "com.melritia.preferences.url";
    @NonNull public static final String SHARED_LOGGEDIN = "com.melritia.preferences.loggedin";
    @NonNull public static final String SHARED_REFRESHED = "com.melritia.preferences.refreshed";
    @NonNull public static final String SHARED_VERSION = "com.melritia.preferences.pref_account_version";
    @NonNull public static final String SHARED_VERSION_CODE = "com.melritia.preferences.pref_account_version_code";

    /**
     * Session, SSO cookie and authentication-mode keys share the same dotted prefix as the keys
     * above. The two keycloak suffixes below are kept apart from them.
     */
    @NonNull public static final String SHARED_SESSION_TOKEN = "com.melritia.preferences.session.token";
    @NonNull public static final String SHARED_KEYCLOAK_SESSION_TOKEN = "com.melritia.preferences.session.token.keycloak";
    @NonNull public static final String SHARED_SESSION_SSO_COOKIE = "com.melritia.preferences.session.sso.cookie";
    @NonNull public static final String SHARED_AUTHENTICATION_SSO = "com.melritia.preferences.auth.sso";
    /**
     * These two key texts do not carry the "com.melritia.preferences" prefix. They can only meet
     * another key with the same bare text, never a prefixed one.
     */
    @NonNull public static final String SHARED_KEY_KEYCLOAK_EXPIRATION = "keycloak.expiration";
    @NonNull public static final String SHARED_KEY_KEYCLOAK_PERIOD = "keycloak.period";

    @NonNull public static final String SHARED_LOCALIZED_DATA = "com.melritia.preferences.localized_data";
    @NonNull public static final String SHARED_LANG = "com.melritia.preferences.language";
    @NonNull public static final String SHARED_LOCALE = "com.melritia.preferences.locale";
    @NonNull public static final String SHARED_SERIALIZATION_VERSION = "com.melritia.preferences.serialization.version";
    @NonNull public static final String SHARED_USER_PREFERENCESS_URL = "com.melritia.preferences.user.preferences.url";
    @NonNull public static final String SHARED_USER_DETAILS_URL = "com.melritia.preferences.user.details.url";
    @NonNull public static final String SHARED_USER_NODE = "com.melritia.preferences.use.node";
    @NonNull public static final String SHARED_USER_ROLES = "com.melritia.preferences.use.roles";

    @NonNull public static final String SHARED_DEFECT_PATTERNS = "com.melritia.preferences.defect.patterns";

    @NonNull public static final String SHARED_DB_VERSION = "com.melritia.preferences.db.version";
    @NonNull public static final String SHARED_DB_LAST_SYNC_TIME = "com.melritia.preferences.db.last_sync_time";
    @NonNull public static final String SHARED_AUTHENTICATION_KEYCLOAK = "com.melritia.preferences.auth.keycloak";
    @NonNull public static final String SHARED_POOL_URL = "com.melritia.preferences.pull.url";

    /**
     * DB file name
     */
    @NonNull public static final String C8_DB_FILE_NAME = "c8sql.db";

    /**
     * Error domains
     */
    @NonNull public static final String C8_WEBSERVICE_ERROR_DOMAIN = "com.melritia";

    /**
     * c8 error messages
     */
    @NonNull public static final String C8_WEBSERVICE_ERROR_INVALID_RESPONSE = "Invalid response received from server.";
    /**
     * User-facing error texts. Each is plain English with no slot, so a caller cannot add details
     * through formatting.
     */
    @NonNull public static final String C8_WEBSERVICE_ERROR_NO_CONTENT = "Empty response received from server.";
    @NonNull public static final String C8_WEBSERVICE_ERROR_SERVER = "Server is currently unavailable. Please try again later.";
    /**
     * This text is the same as C8_WEBSERVICE_ERROR_NO_PERMISSIONS. Identical literals are interned
     * to one String instance, so neither equals() nor == tells the two cases apart.
     */
    @NonNull public static final String C8_WEBSERVICE_ERRROR_VALIDATING = "The server you are trying to sign into is not licensed for mobile access. Please contact your PLM administrator.";
    @NonNull public static final String C8_WEBSERVICE_ERROR_NO_PERMISSIONS = "The server you are trying to sign into is not licensed for mobile access. Please contact your PLM administrator.";
    @NonNull public static final String C8_WEBSERVICE_ERROR_INVALID_SESSION = "Invalid / expired session.";
    @NonNull public static final String C8_WEBSERVICE_ERROR_INVALID_NODE = "Invalid node request. Please check your input.";
    @NonNull public static final String C8_WEBSERVICE_ERROR_EMPTY_INPUT = "Username / password / server URL cannot be empty.";
    @NonNull public static final String C8_WEBSERVICE_ERROR_NO_CURRENT_USER = "No user found. Please load user first.";
    @NonNull public static final String C8_WEBSERVICE_ERROR_NO_OFFLINE_USER = "Server is not reachable and user was not cached previously. Cannot login in offline mode.";
    /**
     * Fixed text with no request identifier in it.
     */
    @NonNull public static final String C8_WEBSERVICE_REQUEST_CANCEL_FAIL = "Failed to cancel request. Request not found";

    /**
     * c8 webservice response keys
     */
    @NonNull public static final String C8_WEBSERVICE_RESPONSE_CONTENT_TYPE = "ContentType";
    /**
     * Keys expected in a service response. C8_WEBSERVICE_RESPONSE_DOCUMENT_TYPE has the same text
     * as JSON_RESPONSE_KEY_DOCUMENT_TYPE.
     */
    @NonNull public static final String C8_WEBSERVICE_RESPONSE_DOCUMENT_TYPE = "DocumentType";
    @NonNull public static final String C8_WEBSERVICE_RESPONSE_FILENAME = "FileName";
    @NonNull public static final String C8_WEBSERVICE_RESPONSE_FILE_URL = "FileURL";
    @NonNull public static final String C8_WEBSERVICE_RESPONSE_TEMPLATE = "Template";

    /**
     * webservice keychain keys
     */
    public static final String KEY_AUTHORIZATION = "authorization";

    /**
     * c8 webservice URLs
     */
    @NonNull public static final String C8_WEBSERVICE_URL_HTTPS_PREFIX = "https://";
    @NonNull public static final String C8_WEBSERVICE_URL_HTTP_PREFIX = "http://";
    /**
     * The path ends in "?", so request parameters can be appended straight after it without
     * another separator.
     */
    @NonNull public static final String C8_WEBSERVICE_URL_REQUEST_HANDLER = "csi-requesthandler/RequestHandler?";

    /**
     * Slow timer
     */
    public static final int C8_OFFLINE_TIMER_INTERVAL = 5;

    /**
     * The text "false" and its sibling "true" are concatenated into several query templates below.
     * Those templates are compile-time constants, so editing these values changes them too, once
     * every class that uses them is recompiled.
     */
    @NonNull public static final String C8_REQEUST_VALUE_FALSE = "false";
    @NonNull public static final String C8_REQUEST_VALUE_TRUE = "true";

    /**
     * Request parameter names. They are exact, case-sensitive texts, and some contain dots
     * ("Fmt.Attr.Inc") or a space ("Node Crew"). Any encoding applied when they are put into a
     * request must keep those characters intact.
     */
    @NonNull public static final String C8_REQUEST_KEY_CATEGORY_1 = "Category1";
    @NonNull public static final String C8_REQUEST_KEY_CATEGORY_2 = "Category2";
    @NonNull public static final String C8_REQUEST_KEY_URL = "URL";
    @NonNull public static final String C8_REQUEST_KEY_NODE_CREW = "Node Crew";
    @NonNull public static final String C8_REQUEST_KEY_REPORT = "Report";
    @NonNull public static final String C8_REQUEST_KEY_OPERATION = "Operation";
    @NonNull public static final String C8_REQUEST_KEY_LOGIN_ID = "LoginID";
    @NonNull public static final String C8_REQUEST_KEY_PASSWORD = "Password";
    @NonNull public static final String C8_REQUEST_KEY_COLLECTION = "Collection";
    @NonNull public static final String C8_REQUEST_KEY_FMT_ATTR_INC = "Fmt.Attr.Inc";
    @NonNull public static final String C8_REQUEST_KEY_FMT_NODE_INFO = "Fmt.Node.Info";
    @NonNull public static final String C8_REQUEST_KEY_FMT_COMPLETE = "Fmt.Complete";
    @NonNull public static final String C8_REQUEST_KEY_FMT_COMPLETE_MAX = "Fmt.Complete.Max";
    @NonNull public static final String C8_REQUEST_KEY_FMT_ATTR_INFO = "Fmt.Attr.Info";
    @NonNull public static final String C8_REQUEST_KEY_FMT_ATTR_LIST = "Fmt.Attr.List";
    @NonNull public static final String C8_REQUEST_KEY_FMT_AC_RIGHTS = "Fmt.AC.Rights";
    @NonNull public static final String C8_REQUEST_KEY_ATTRIBUTE = "Attribute";
    @NonNull public static final String C8_REQUEST_KEY_ATTRIBUTES = "Attributes";
    /**
     * The double underscores belong to the key text, in the same style as "__Parent__" below.
     */
    @NonNull public static final String C8_REQUEST_KEY_DOMAIN_KEY = "__DomainKey__";
    @NonNull public static final String C8_REQUEST_KEY_DEP_CHILD_ATTR = "Dep.Child.Attr";
    @NonNull public static final String C8_REQUEST_KEY_DEP_CHILD_LEVEL = "Dep.Child.Level";
    @NonNull public static final String C8_REQUEST_KEY_DEP_ATTR = "DepAttr";
    @NonNull public static final String C8_REQUEST_KEY_DEP_PATH = "Dep.Path";
    @NonNull public static final String C8_REQUEST_KEY_EXT_ATTR_LIST = "Ext.Attr.List";
    @NonNull public static final String C8_REQUEST_KEY_QRY_VALUE_NODE = "Qry.Value.Node";
    @NonNull public static final String C8_REQUEST_KEY_QRY_VALUE_PATH = "Qry.Value.Path";
    @NonNull public static final String C8_REQUEST_KEY_QRY_VALUE_ATTR = "Qry.Value.Attr";
    @NonNull public static final String C8_REQUEST_KEY_QRY_XML = "Qry.XML";
    @NonNull public static final String C8_REQUEST_KEY_QUERY_URL = "Qry.URL";
    @NonNull public static final String C8_REQUEST_KEY_UPDATE_NODES = "UpdatedNodes";
    /**
     * Unlike most keys here, this one starts with a lower-case letter. Lookups match case exactly,
     * so the spelling must stay as it is.
     */
    @NonNull public static final String C8_REQUEST_KEY_UPLOAD_TYPE = "uploadType";
    @NonNull public static final String C8_REQUEST_KEY_KEYS = "Keys";
    /**
     * The three Qry.Limit keys share one prefix and differ only in their last segment.
     */
    @NonNull public static final String C8_REQUEST_KEY_QRY_LIMIT_BEGIN = "Qry.Limit.Begin";
    @NonNull public static final String C8_REQUEST_KEY_QRY_LIMIT_END = "Qry.Limit.End";
    @NonNull public static final String C8_REQUEST_KEY_QRY_LIMIT_PATH = "Qry.Limit.Path";
    @NonNull public static final String C8_REQUEST_KEY_NAME = "Name";
    @NonNull public static final String C8_REQUEST_KEY_EXT_FILE_INFO = "Ext.File.Info";
    @NonNull public static final String C8_REQUEST_KEY_MIGRATE = "Migrate";
    @NonNull public static final String C8_REQUEST_KEY_RESOLVE_PARAM = "ResolveParameterization";
    @NonNull public static final String C8_REQUEST_KEY_FORM_FILE = "FormFileFieldName";

    @NonNull public static final String C8_REQUEST_KEY_TAGS = "Tags";
    @NonNull public static final String C8_REQUEST_KEY_OUTPUT_JSON = "OutputJSON";
    /**
     * The three OutputJSON values are Strings, not ints, so they go into a request as text.
     */
    @NonNull public static final String C8_REQUEST_VALUE_OUTPUT_JSON_1 = "1";
    @NonNull public static final String C8_REQUEST_VALUE_OUTPUT_JSON_2 = "2";
    @NonNull public static final String C8_REQUEST_VALUE_OUTPUT_JSON_3 = "3";
    @NonNull public static final String C8_REQUEST_KEY_IMAGE_TAGS = "ImageTags";
    @NonNull public static final String C8_REQUEST_KEY_TYPE_FILTER = "TypeFilter";
    @NonNull public static final String C8_REQUEST_KEY_OPTIONS = "Options";
    @NonNull public static final String C8_REQUEST_KEY_MODULE = "Module";
    @NonNull public static final String C8_REQUEST_KEY_NESTED_VIEWS = "NestedViews";
    @NonNull public static final String C8_REQUEST_KEY_RETURN_NODES = "ReturnNodes";
    @NonNull public static final String C8_REQUEST_KEY_TARGET_CLASS = "TargetClass";
    @NonNull public static final String C8_REQUEST_KEY_NEW_NODE_TYPES = "NewNodeTypes";
    @NonNull public static final String C8_REQUEST_KEY_MAKEDEFAULT = "MakeDefault";
    @NonNull public static final String C8_REQUEST_KEY_SEASON = "Season";
    @NonNull public static final String C8_REQUEST_KEY_PARENT_SEASON = "ParentSeason";
    @NonNull public static final String C8_REQUEST_KEY_SECURITYGROUP = "MaterialSecurityGroup";
    @NonNull public static final String C8_REQUEST_KEY_UMENTRY = "UMEntry";
    @NonNull public static final String C8_REQUEST_KEY_SESSION_URL = "SessionURL";
    @NonNull public static final String C8_REQUEST_KEY_PREPEND = "Prepend";
    @NonNull public static final String C8_REQUEST_KEY_NEW_NODE_ATTR = "NewNodeAttrId";


    /**
     * Module names for the Module key. "SiteAdmin" also appears as literal text in
     * C8_ENUM_QUERY_XML, which does not refer to this constant.
     */
    @NonNull public static final String C8_REQUEST_VALUE_MODULE_SITEADMIN = "SiteAdmin";
    @NonNull public static final String C8_REQUEST_VALUE_MODULE_DATASOURCE = "DataSource";
    @NonNull public static final String C8_REQUEST_VALUE_MODULE_SEARCH = "Search";
    @NonNull public static final String C8_REQUEST_VALUE_MODULE_NODE_PROCESSOR = "NodeProcessor";
    @NonNull public static final String C8_REQUEST_VALUE_MODULE_REFLECTION = "Reflection";

    /**
     * Node type names. "Material" and "Style" also appear as literal text throughout the style and
     * material queries further down.
     */
    @NonNull public static final String C8_REQUEST_VALUE_COLORMATERIAL = "ColorMaterial";
    @NonNull public static final String C8_REQUEST_VALUE_COLORWAY = "Colorway";
    @NonNull public static final String C8_REQUEST_VALUE_MASTERCONTAINER = "MasterContainer";
    @NonNull public static final String C8_REQUEST_VALUE_MATERIAL = "Material";
    @NonNull public static final String C8_REQUEST_VALUE_STYLE = "Style";

    /**
     * Operation names for the Operation key. "GetLocaleConfiguration" appears literally in
     * C8_ENUM_QUERY_XML as well, so renaming the constant alone leaves that template unchanged.
     */
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_SIMPLELOGIN = "SimpleLogin";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_SIMPLELOGOUT = "SimpleLogout";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_UPLOADIMAGE = "UploadImage";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_QUERYBYXML = "QueryByXML";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_QUERYBYURL = "QueryByURL";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_EXECUTE = "Execute";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_LOCALIZATION = "GetTypesLocalization";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_ATTR_TYPES = "GetAttributeTypes";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_GET_VERSION = "GetProductVersion";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_NAMESBYXML = "NamesByXML";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_VALUESBYXML = "ValuesByXML";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_GETLOCALE_CONF = "GetLocaleConfiguration";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_CLIENT_SESSION = "GetWebClientSession";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_CURR_SESSION = "GetCurrentSession";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_BUILD_BREAD_CRUMB= "BuildBreadcrumb";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_CREATE_NODEURL= "CreateNodeURL";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_MULTIFILE_PUBLISH = "MultiFilePublish";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_ADDREVISION = "ReviseAndAbandon";
    @NonNull public static final String C8_REQUEST_VALUE_OPERATION_ADDFILEDOC = "AddFileDocument";

    @NonNull public static final String C8_REQUEST_VALUE_HTML_5 = "html5";
    /**
     * The square brackets are part of the value.
     */
    @NonNull public static final String C8_REQUEST_VALUE_UPLOAD_FILES = "uploadedfiles[]";
    @NonNull public static final String C8_REQUEST_VALUE = "Value";
    /**
     * "VALUES" is upper case and so differs from "Value" on the line above.
     */
    @NonNull public static final String C8_REQUEST_VALUES = "VALUES";
    @NonNull public static final String C8_REQUEST_VALUE_MID = "Mid";
    @NonNull public static final String C8_REQUEST_VALUE_MIN = "Min";
    @NonNull public static final String C8_REQUEST_VALUE_CURRENT = "Current";
    @NonNull public static final String C8_REQUEST_VALUE_NODE_COUNT = "Count";
    @NonNull public static final String C8_REQUEST_VALUE_NO = "No";
    @NonNull public static final String C8_REQUEST_VALUE_GETDIRECT = "GetDirect";
    /**
     * The count is a String, not an int.
     */
    @NonNull public static final String C8_REQUEST_VALUE_COUNT_10 = "10";
    @NonNull public static final String C8_REQUEST_VALUE_ALL = "All";
    /**
     * This is the same text as JSON_RESPONSE_KEY_PARENT. One value works as a request value and as
     * a response key.
     */
    @NonNull public static final String C8_REQUEST_VALUE_PARENT = "__Parent__";
    @NonNull public static final String C8_REQUEST_VALUE_USER_IMAGES = "UserImages";
    @NonNull public static final String C8_REQUEST_VALUE_HIERARCHY = "Hierarchy";
    @NonNull public static final String C8_REQUEST_VALUE_FMT_ATTR_INFO_VALUES_ONLY = "ValueOnly";
    /**
     * This is the same suffix that SEARCH_FAVORITES adds after its ____PAR1____ slot.
     */
    @NonNull public static final String C8_REQUEST_VALUE_PREF_FAVORITE = "?Path=Child:Preferences/Child:Favorites/Child:__FavoriteItem__";

    /**
     * Attribute type names. "ref", "string" and "refvector" also appear as literal Type values
     * inside CREATE_NODE_COMMENT and the other node templates, which do not refer to these
     * constants.
     */
    @NonNull public static final String C8_REQUEST_VALUE_DOUBLE = "double";
    @NonNull public static final String C8_REQUEST_VALUE_ENUM = "enum";
    @NonNull public static final String C8_REQUEST_VALUE_REF = "ref";
    @NonNull public static final String C8_REQUEST_VALUE_REF_LIST = "reflist";
    @NonNull public static final String C8_REQUEST_VALUE_REF_MAP = "refmap";
    @NonNull public static final String C8_REQUEST_VALUE_REF_VECTOR = "refvector";
    @NonNull public static final String C8_REQUEST_VALUE_STRING = "string";
    @NonNull public static final String C8_REQUEST_VALUE_DOUBLE_MAP = "doublemap";
    @NonNull public static final String C8_REQUEST_VALUE_URL_MAP = "urlmap";
    @NonNull public static final String C8_REQUEST_VALUE_LANGUAGE_CODE = "LanguageCode";

    /**
     * Lower-case container type names. They differ from the attribute types above, such as
     * "reflist".
     */
    @NonNull public static final String C8_TYPE_LIST = "list";
    @NonNull public static final String C8_TYPE_MAP = "map";
    @NonNull public static final String C8_TYPE_SET = "set";
    @NonNull public static final String C8_TYPE_VECTOR = "vector";

    @NonNull public static final String C8_REQUEST_VALUE_CNT_STYLE= "CntStyle";
    /**
     * This text is the same as C8_REQUEST_KEY_PARENT_SEASON and JSON_RESPONSE_KEY_PARENTSEASON.
     */
    @NonNull public static final String C8_REQUEST_VALUE_PARENTSEASON = "ParentSeason";

    @NonNull public static final String C8_REQUEST_VALUE_PUBLISHER = "Publisher";

    @NonNull public static final String C8_DELETE_NODES_ARRAY = "DELETE_OFFLINE_NODES";

    @NonNull public static final String C8_OFFLINE_NODE_URL_PREFIX = "C8L";
    /**
     * The style queries below contain RValue="centric:" as literal text. They do not refer to this
     * constant, so changing it leaves them unchanged.
     */
    @NonNull public static final String JSON_URL_PLACEHOLDER = "centric:";


    @NonNull public static final String C8_GET_NODE_URL_ACTION = "GetNodeUrlAction" ;
    @NonNull public static final String C8_GET_NODE_TYPE = "GetNodeType" ;

    /**
     * JSON response keys follow. Many keys share their text with another constant, so renaming one
     * constant does not update the others.
     */
    @NonNull public static final String JSON_RESPONSE_KEY_ACTIVE = "Active";
    public static final String JSON_RESPONSE_KEY_ACTUAL = "Actual";
    /**
     * Built by concatenation, this still resolves to the compile-time constant "Actuals".
     */
    public static final String JSON_RESPONSE_KEY_ACTUALS = JSON_RESPONSE_KEY_ACTUAL + "s";

    public static final String JSON_RESPONSE_KEY_ADDRESS = "Address";
    public static final String JSON_RESPONSE_KEY_ADDRESS1 = "Address1";
    public static final String JSON_RESPONSE_KEY_ADDRESS2 = "Address2";
    public static final String JSON_RESPONSE_KEY_ADMIN = "Admin";
    public static final String JSON_RESPONSE_KEY_APPAREL_BOM = "ApparelBOM";
    public static final String JSON_RESPONSE_KEY_APPROVED_PDF = "ApprovedPDF";
    public static final String JSON_RESPONSE_KEY_DATE = "Date";
    public static final String JSON_RESPONSE_KEY_ART_WORK = "Artwork";
    public static final String JSON_RESPONSE_KEY_ASPECT_RATIO = "AspectRatio";
    public static final String JSON_RESPONSE_KEY_ATTR = "Attr";
    /**
     * This is the same "$CT" text as JSON_RESPONSE_KEY_CT below, so both constants read the same
     * field.
     */
    public static final String JSON_RESPONSE_KEY_AUDIT_CREATED_AT = "$CT";
    public static final String JSON_RESPONSE_KEY_AUDIT_CREATED_BY = "$CR";
    public static final String JSON_RESPONSE_KEY_AUTHOR = "Author";
    public static final String JSON_RESPONSE_KEY_AVAILABLE = "Available";
    public static final String JSON_RESPONSE_KEY_BLANKS = "Blanks";
    public static final String JSON_RESPONSE_KEY_CODE = "Code";
    public static final String JSON_RESPONSE_KEY_COMMENT = "Comment";
    public static final String JSON_RESPONSE_KEY_OLD_COMMENT = "OldComment";
    public static final String JSON_RESPONSE_KEY_COMMENTS = "Comments";
    public static final String JSON_RESPONSE_KEY_COMPLIANT = "Compliant";
    public static final String JSON_RESPONSE_KEY_CONFIG = "Config";
    public static final String JSON_RESPONSE_KEY_CONTACTS = "Contacts";
    public static final String JSON_RESPONSE_KEY_CONTENT = "Content";
    public static final String JSON_RESPONSE_KEY_CONTENT_JSON = "ContentJson";
    public static final String JSON_RESPONSE_KEY_COUNTRY = "Country";
    public static final String JSON_RESPONSE_KEY_CT = "$CT";
    public static final String JSON_RESPONSE_KEY_TIME = "Time";
    public static final String JSON_RESPONSE_KEY_DELETED = "Deleted";
    public static final String JSON_RESPONSE_KEY_DESCRIPTION = "Description";
    public static final String JSON_RESPONSE_KEY_DESCRIPTION_DIM_DESC_ALT1 = "DimDescAlt1";
    public static final String JSON_RESPONSE_KEY_DETAILS_URL = "Details";
    public static final String JSON_RESPONSE_KEY_DIMENSION_TYPE = "DimensionType";
    public static final String JSON_RESPONSE_KEY_DIMENSION_1_TYPE = "Dimension1Type";
    public static final String JSON_RESPONSE_KEY_DIMENSION_2_TYPE = "Dimension2Type";
    public static final String JSON_RESPONSE_KEY_DOCS_COMMENTS = "DocumentsAndComments";
    public static final String JSON_RESPONSE_KEY_DOCUMENTS = "Documents";
    public static final String JSON_RESPONSE_KEY_DOCUMENT_TYPE = "DocumentType";
    public static final String JSON_RESPONSE_KEY_DOCUMENT_FILE = "File";
    public static final String JSON_RESPONSE_KEY_REVISIONS = "Revisions";
    public static final String JSON_RESPONSE_KEY_USABLE= "Usable";
    public static final String JSON_RESPONSE_KEY_CURRENT_REVISION = "CurrentRevision";
    public static final String JSON_RESPONSE_KEY_PRODUCT_RELEASE = "ProductRelease";
    /**
     * This resolves to "File.File", the same text as C8_OFFLINE_DOC_NAME.
     */
    public static final String JSON_RESPONSE_KEY_DOCUMENT_FILE_FILE = JSON_RESPONSE_KEY_DOCUMENT_FILE + ".File";
    public static final String JSON_RESPONSE_KEY_SUCCESS = "Successful";
    public static final String JSON_RESPONSE_KEY_STATUS = "Status";
    public static final String JSON_RESPONSE_KEY_ERROR = "Error";
    public static final String JSON_RESPONSE_KEY_ERROR_ADMIN = "ErrorAdmin";
    /**
     * "$URL", "URLS" and "URL" are three distinct keys. The dollar sign and the case are
     * significant.
     */
    public static final String JSON_RESPONSE_KEY_URL = "$URL";
    public static final String JSON_RESPONSE_KEY_URLS = "URLS";
    /**
     * The value "URL" is shared with JSON_RESPONSE_KEY_URL_ONLY and C8_REQUEST_KEY_URL.
     */
    public static final String JSON_RESPONSE_KEY_URL_PLAIN = "URL";
    /**
     * Keys starting with "$" sit alongside plain-named keys in the same response object. Keep the
     * dollar sign when reading them.
     */
    public static final String JSON_RESPONSE_KEY_TYPE = "$Type";
    public static final String JSON_RESPONSE_KEY_NAME = "$Name";
    public static final String JSON_RESPONSE_KEY_PARENT = "__Parent__";
    public static final String JSON_RESPONSE_KEY_EMAIL = "Email";
    public static final String JSON_RESPONSE_KEY_FACTORIES = "Factories";
    public static final String JSON_RESPONSE_KEY_FACTORY_GENERIC = "Generic";
    public static final String JSON_RESPONSE_KEY_FACTORY_LOCALIZED_DESCRIPTION = "LocalizedDescription";
    public static final String JSON_RESPONSE_KEY_FACTORY_WEIGHT = "Weight";
    public static final String JSON_RESPONSE_KEY_FACTORY_NUM_QUESTIONS = "NumQuestions";
    public static final String JSON_RESPONSE_KEY_FACTORY_NOT_APPLICABALE = "NotApplicable";
    public static final String JSON_RESPONSE_KEY_FILE = "File";
    public static final String JSON_RESPONSE_KEY_FILES = "Files";
    public static final String JSON_RESPONSE_KEY_FILE_INFO = "FileInfo";
    /**
     * "$FG" is the text read for flags.
     */
    public static final String JSON_RESPONSE_KEY_FLAGS = "$FG";
    public static final String JSON_RESPONSE_KEY_FOLDERS = "Folders";
    public static final String JSON_RESPONSE_KEY_FREEZE_STATUS = "FreezeStatus";
    public static final String JSON_RESPONSE_KEY_FREEZE_STATUS_CHANGED_AT = "FreezeStatusChangedAt";
    public static final String JSON_RESPONSE_KEY_FREEZE_STATUS_CHANGED_BY = "FreezeStatusChangedBy";
    public static final String JSON_RESPONSE_KEY_GENERATED_FOR = "GeneratedFor";
    public static final String JSON_RESPONSE_KEY_HAS_COLOR = "HasColor";
    public static final String JSON_RESPONSE_KEY_HAS_SIZE = "HasSize";
    public static final String JSON_RESPONSE_KEY_IMAGE_THUMBNAIL = "Thumbnail";
    public static final String JSON_RESPONSE_KEY_IMAGE_SMALLIMAGE = "SmallImage";
    public static final String JSON_RESPONSE_KEY_IMAGE_VIEWABLE = "Viewable";
    /**
     * The three names are Viewable, Thumbnail and SmallImage, in that order. The first is written
     * as a literal with the same text as JSON_RESPONSE_KEY_IMAGE_VIEWABLE. As an array, the field
     * is created when the class initializes instead of being inlined like the String constants.
     */
    public static final String[] JSON_RESPONSE_KEY_IMAGE = {"Viewable", JSON_RESPONSE_KEY_IMAGE_THUMBNAIL, JSON_RESPONSE_KEY_IMAGE_SMALLIMAGE};
    public static final String JSON_RESPONSE_KEY_IMAGES = "Images";
    public static final String JSON_RESPONSE_KEY_IMAGE_DATASHEET ="ImageDataSheet";
    public static final String JSON_RESPONSE_KEY_PROPERTIES_DATASHEET="PropertiesDataSheet";
    public static final String JSON_RESPONSE_KEY_INCREMENTS = "Increments";
    public static final String JSON_RESPONSE_KEY_INSPECTION_TOLERANCE = "InspectionTolerance";
    public static final String JSON_RESPONSE_KEY_INSPECTION_TOLERANCE_NEGATIVE = "InspectionToleranceNegative";
    public static final String JSON_RESPONSE_KEY_IS_SIZE_OWNER = "IsSizeOwner";
    public static final String JSON_RESPONSE_KEY_IS_TWO_DIM = "IsTwoDim";
    public static final String JSON_RESPONSE_KEY_ITEMS = "Items";
    public static final String JSON_RESPONSE_KEY_PRODUCT_SOURCING = "ProductSourcing";
    public static final String JSON_RESPONSE_KEY_JSONSTRING = "JsonString";
    public static final String JSON_RESPONSE_KEY_LANGUAGE = "Language";
    public static final String JSON_RESPONSE_KEY_LATEST_REVISION = "LatestRevision";
    public static final String JSON_RESPONSE_KEY_LOCALE_CONF = "LocaleConfiguration";
    public static final String JSON_RESPONSE_KEY_LOCALE_RESOURCE = "Resources";
    public static final String JSON_RESPONSE_KEY_LOCALIZED_ADDRESS = "LocalizedAddress";
    public static final String JSON_RESPONSE_KEY_MOBILE = "Mobile";
    public static final String JSON_RESPONSE_KEY_MODIFIED_AT = "ModifiedAt";
    public static final String JSON_RESPONSE_KEY_MODIFIED = "Modified";
    public static final String JSON_RESPONSE_KEY_NODE = "Node";
    public static final String JSON_RESPONSE_KEY_OPERATIONS_REVIEW = "OperationsReviews";
    /**
     * "NODES" in upper case is distinct from C8_NODES_LIST ("nodes") and from the NODES_OPERATIONS
     * element name.
     */
    public static final String JSON_RESPONSE_KEY_NODES = "NODES";
    /**
     * The key contains a space, and it has the same text as QUERY_SEARCH_FILE and the Node Name
     * attribute Id in the queries below.
     */
    public static final String JSON_RESPONSE_KEY_NODE_NAME = "Node Name";
    public static final String JSON_RESPONSE_KEY_NOTES = "Notes";
    public static final String JSON_RESPONSE_KEY_XMI_ID = "XMI.ID";
    public static final String JSON_RESPONSE_KEY_ORIGINAL = "Original";
    /**
     * This resolves to "OriginalPGD".
     */
    public static final String JSON_RESPONSE_KEY_ORIGINAL_PGD = JSON_RESPONSE_KEY_ORIGINAL + "PGD";
    public static final String JSON_RESPONSE_KEY_PAGES = "Pages";
    public static final String JSON_RESPONSE_KEY_PATH = "Path";
    public static final String JSON_RESPONSE_KEY_PATTERN = "Pattern";
    public static final String JSON_RESPONSE_KEY_PDF = "PDF";
    public static final String JSON_RESPONSE_KEY_PENDING_PDF = "PendingPDF";
    public static final String JSON_RESPONSE_KEY_PHONE_NUMBER = "PhoneNumber";
    public static final String JSON_RESPONSE_KEY_PREF_URL = "Preferences";
    public static final String JSON_RESPONSE_KEY_PRODUCT_SIZE = "ProductSize";
    /**
     * This resolves to "ProductSizes".
     */
    public static final String JSON_RESPONSE_KEY_PRODUCT_SIZES = JSON_RESPONSE_KEY_PRODUCT_SIZE + "s";
    public static final String JSON_RESPONSE_KEY_PRODUCTION_CONFIG = "ProductionConfig";
    public static final String JSON_RESPONSE_KEY_PRODUCT_TYPE = "ProductType";
    public static final String JSON_RESPONSE_KEY_PUBLISHED = "Published";
    public static final String JSON_RESPONSE_KEY_PURPORSE = "Purpose";
    public static final String JSON_RESPONSE_KEY_READ = "Read";
    public static final String JSON_RESPONSE_KEY_JOB_TITLE = "JobTitle";
    public static final String JSON_RESPONSE_KEY_PT = "$PT";
    public static final String JSON_RESPONSE_KEY_REQUEST_NUMBER = "RequestNumber";
    public static final String JSON_RESPONSE_KEY_REQUEST_QTY = "RequestedQty";
    public static final String JSON_RESPONSE_KEY_REVIEW_COMMENT = "ReviewComment";
    public static final String JSON_RESPONSE_KEY_REVIEW_SIZE = "ReviewSize";
    /**
     * Keys derived from REVIEW_SIZE resolve to "ReviewSizes", "ReviewSizeChart" and
     * "ReviewSizeSamples". Renaming the base changes all of them.
     */
    public static final String JSON_RESPONSE_KEY_REVIEW_SIZES = JSON_RESPONSE_KEY_REVIEW_SIZE + "s";
    public static final String JSON_RESPONSE_KEY_REVIEW_SIZE_CHART = JSON_RESPONSE_KEY_REVIEW_SIZE + "Chart";
    public static final String JSON_RESPONSE_KEY_REVIEW_SUPPLIER = "ReviewSupplier";
    public static final String JSON_RESPONSE_KEY_REVIEW_STYLE = "ReviewStyle";
    public static final String JSON_RESPONSE_KEY_REVIEW_SIZE_SAMPLES = JSON_RESPONSE_KEY_REVIEW_SIZE + "Samples";
    public static final String JSON_RESPONSE_KEY_REVIEW_DATE = "ReviewDate";
    public static final String JSON_RESPONSE_KEY_REVISED = "Revised";
    public static final String JSON_RESPONSE_KEY_SCDISPLAY_OLD_COMMENT = "SCDisplayOldComment";
    public static final String JSON_RESPONSE_KEY_SCEVALUATE_SUGGESTED_REVISED = "SCEvaluateSuggestRevised";
    public static final String JSON_RESPONSE_KEY_SCFORMAT_ABSOLUTE = "SCFormatAbsolute";
    public static final String JSON_RESPONSE_KEY_SCFORMAT_INSREMENT = "SCFormatIncrement";
    public static final String JSON_RESPONSE_KEY_SCFORMAT_TOLERANCE = "SCFormatTolerance";
    public static final String JSON_RESPONSE_KEY_SCFORMAT_TOLERANCE_DELTA = "SCFormatToleranceDelta";
    public static final String JSON_RESPONSE_KEY_SCGRADING_DEFAULT_DISPLAY = "SCGradingDefaultDisplay";
    public static final String JSON_RESPONSE_KEY_SCROUND_TO_FRACTION = "SCRoundToFraction";
    public static final String JSON_RESPONSE_KEY_SCVALUE_TOLERNCE_DELTA = "SCValueToleranceDelta";
    public static final String JSON_RESPONSE_KEY_SCVALUE_UNITS = "SCValueUnits";
    /**
     * "$Right" is singular.
     */
    public static final String JSON_RESPONSE_KEY_RIGHTS = "$Right";
    public static final String JSON_RESPONSE_KEY_REVISION_COMMENT = "RevisionComment";
    public static final String JSON_RESPONSE_KEY_REVISION_COMMENTS = "RevisionComments";
    public static final String JSON_RESPONSE_KEY_REVISED_PATTERN = "RevisedPattern";
    /**
     * This resolves to "RevisedPatternWithShrinkage".
     */
    public static final String JSON_RESPONSE_KEY_REVISED_PATTERN_WITH_SHRINKAGE = JSON_RESPONSE_KEY_REVISED_PATTERN + "WithShrinkage";
    public static final String JSON_RESPONSE_KEY_RESULT_NODE = "ResultNode";
    public static final String JSON_RESPONSE_KEY_ROUTING = "Routing";
    public static final String JSON_RESPONSE_KEY_SAMPLES = "Samples";
    public static final String JSON_RESPONSE_KEY_SAMPLESRLINEITEM = "SampleSRLineItem";
    public static final String JSON_RESPONSE_KEY_SAMPLESTATUS = "SampleStatus";
    public static final String JSON_RESPONSE_KEY_SAMPLETYPE = "SampleType";
    public static final String JSON_RESPONSE_KEY_SHRINKAGE = "Shrinkage";
    /**
     * This text is also held by JSON_RESPONSE_KEY_IMAGE_SMALLIMAGE and C8_IMAGE_SMALLIMAGE.
     */
    public static final String JSON_RESPONSE_KEY_SMALLIMAGE = "SmallImage";
    public static final String JSON_RESPONSE_KEY_SIZE_CHART = "SizeChart";
    public static final String JSON_RESPONSE_KEY_SNAPSHOT = "Snapshot";
    public static final String JSON_RESPONSE_KEY_SNAPSHOT_SHARED = "SnapshotShared";
    public static final String JSON_RESPONSE_KEY_SRLINEITEMSAMPLES = "SRLineItemSamples";
    public static final String JSON_RESPONSE_KEY_SRSUPPLIERS = "SRSuppliers";
    public static final String JSON_RESPONSE_KEY_PARENTSEASON = "ParentSeason";
    public static final String JSON_RESPONSE_KEY_PARENTORIGINALSEASON = "MaterialOriginalSeason";
    public static final String JSON_RESPONSE_KEY_SIZE_CODE = "SizeCode";
    public static final String JSON_RESPONSE_KEY_SPEC_REVISION = "SpecRevision";
    public static final String JSON_RESPONSE_KEY_SPEC_DATASHEET ="SpecDataSheet";
    public static final String JSON_RESPONSE_KEY_SPLIT_PICT = "SplitPct";
    public static final String JSON_RESPONSE_KEY_STATE = "State";
    public static final String JSON_RESPONSE_KEY_STATE_CHANGE_TIME = "StateChangeTime";
    public static final String JSON_RESPONSE_KEY_STRETCH = "Stretch";
    public static final String JSON_RESPONSE_KEY_SUBTYPE = "SubType";
    public static final String JSON_RESPONSE_KEY_SUPPLIER = "Supplier";
    /**
     * The double underscores belong to the key, as in __TextSpan__ below.
     */
    public static final String JSON_RESPONSE_KEY_TABLE_SPAN = "__TableSpan__";
    public static final String JSON_RESPONSE_KEY_TAGS = "Tags";
    public static final String JSON_RESPONSE_KEY_TARGET = "Target";
    public static final String JSON_RESPONSE_KEY_TDS_MAP = "TDSMap";
    public static final String JSON_RESPONSE_KEY_TEST_RUN = "TestRun";
    public static final String JSON_RESPONSE_KEY_TEXT_SPAN = "__TextSpan__";
    public static final String JSON_RESPONSE_KEY_THUMBNAIL = "Thumbnail";
    public static final String JSON_RESPONSE_KEY_TOLERANCE = "Tolerance";
    public static final String JSON_RESPONSE_KEY_TOLERANCE_NEGATIVE = "ToleranceNegative";
    public static final String JSON_RESPONSE_KEY_TRANSLATE = "Translate";
    public static final String JSON_RESPONSE_KEY_USER = "User";
    public static final String JSON_RESPONSE_KEY_USER_ID = "UserID";
    public static final String JSON_RESPONSE_KEY_USER_INFO = "UserInfo";
    public static final String JSON_RESPONSE_KEY_USER_LOCALE = "UserLocale";
    public static final String JSON_RESPONSE_KEY_USER_MEMBERSHIP = "UserMembership";
    public static final String JSON_RESPONSE_KEY_US_LABEL = "US Label";
    public static final String JSON_RESPONSE_KEY_VIDEO = "Video";
    public static final String JSON_RESPONSE_KEY_VIEWABLE = "Viewable";
    public static final String JSON_RESPONSE_KEY_WRITE = "Write";
    public static final String JSON_RESPONSE_KEY_URL_ONLY = "URL";
    public static final String JSON_RESPONSE_LOCALIZED_NAME = "LocalizedName";

    /**
     * The keycloak status keys have the same texts as JSON_RESPONSE_KEY_STATUS and
     * JSON_RESPONSE_KEY_SUCCESS.
     */
    public static final String JSON_RESPONSE_RESPONSE = "Response";
    public static final String JSON_RESPONSE_KEYCLOAK_STATUS = "Status";
    public static final String JSON_RESPONSE_KEYCLOAK_STATUS_SUCCESS = "Successful";
    /**
     * This value is compared as exact, upper-case text.
     */
    public static final String JSON_RESPONSE_INVALID_SESSION = "INVALID_SESSION";
    public static final String JSON_RESPONSE_APPLICABALE_QUESTION_RESPONSE = "ApplicableQuestionResponse";
    /**
     * This is the same "ccPointsFor" text as JSON_RESPONSE_KEY_FACTORY_POINTS_FOR.
     */
    public static final String JSON_RESPONSE_CC_POINTS_FOR = "ccPointsFor";
    public static final String JSON_RESPONSE_SORT_ORDER = "SortOrder";


    /**
     * Keys for factory review data. Several repeat texts from the general keys above: "Comments",
     * "RevisionComment" and "ReviewDate".
     */
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_FISCAL_YEAR = "FiscalYear";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SPEC = "Spec";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_NUM_RESPONDED = "NumResponded";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_NUM_FLAGGED = "NumFlagged";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_TEMPLATE_SECTION = "TemplateSection";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_QUESTIONS = "Questions";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_OWNER_CONTACT = "OwnerContact";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SUBMITTER = "Submitter";
    /**
     * This is the same text as JSON_RESPONSE_KEY_COMMENTS.
     */
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_COMMENTS = "Comments";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_APPROVAL_TIME = "ApprovalTime";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_OR_TEMPLATE_REVISION = "ORTemplateRevision";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_TEMPLATE_QUESTIONS = "TemplateQuestions";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SCORE = "Score";
    /**
     * This duplicates JSON_RESPONSE_CC_POINTS_FOR.
     */
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_POINTS_FOR = "ccPointsFor";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_TEMPLATE_SUB_SECTIONS = "TemplateSubsections";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SINGLE_SECTION_REVIEW = "SingleSectionReview";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_REVIEW_DATE = "ReviewDate";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SUPPLIER_NUMBER = "SupplierNumber";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_CONTACT_SIGNATURE = "ContactSignature";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_REVIEWER = "Reviewer";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_REVIEWER_SIGNATURE = "ReviewerSignature";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SUB_SECTIONS = "Subsections";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_QUARTER = "Quarter";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_REVIEWE_EVENT = "ReviewEvent";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SCHEDULED_EVENTS = "ScheduledEvents";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_RESPONSE_TEXT = "ResponseText";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_REVISION_COMMENT = "RevisionComment";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_FLAGGED = "Flagged";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_OR_SUB_QUESTION = "ORSubQuestion";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SUB_QUESTIONS = "SubQuestions";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_ALLOW_NOT_APPLICABLE = "AllowNotApplicable";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_POINTS_POSSIBLE = "PointsPossible";
     @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_POINTS_SCORED = "PointsScored";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_SECTIONS = "Sections";
    @NonNull
    public static final String JSON_RESPONSE_KEY_FACTORY_WEIGHTED_SCORE = "WeightedScore";

    /**
     * These position keys have no package-style prefix, unlike the preference keys.
     */
    @NonNull public static final String KEY_LAST_POS_X = "last.pos.x";
    @NonNull public static final String KEY_LAST_POS_Y = "last.pos.y";
    @NonNull public static final String KEY_LAST_POS_ORIENTATION = "last.pos.orientation";

    /**
     * Keys holding flags for showing a toast or a popup error.
     */
    public static final String KEY_SHOW_TOAST = "key.show.toast";
    public static final String KEY_SHOW_POPUP_ERROR = "key.show.popup.error";

    /**
     * Localized resource handling
     */
    @NonNull public static final String C8_RESOURCES_BUNDLE_NAME = "LibCentric8Resources";
    /**
     * The extension is stored without a leading dot.
     */
    @NonNull public static final String C8_RESOURCES_BUNDLE_EXTENSION = "bundle";
    /**
     * Lower-case list names. "nodes" is distinct from the upper-case "NODES" key.
     */
    @NonNull public static final String C8_USERS_LIST = "users";
    @NonNull public static final String C8_NODES_LIST = "nodes";
    @NonNull public static final String C8_NODE = "node";

    /**
     * Node request related defs
     */
    @NonNull public static final String C8_ENUM_QUERY_XML = "<Call Module=\"SiteAdmin\" Operation=\"GetLocaleConfiguration\" LanguageCode=\"%@\"></Call>";
    /**
     * This wraps one %@ fragment, for example a list of conditions, in an OR element.
     */
    @NonNull public static final String C8_OR_QUERY_XML = "<OR>%@</OR>";

    /**
     * This is the same declaration as XML_HEADER plus a trailing newline.
     */
    @NonNull public static final String C8_NODE_XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";
    /**
     * There are two %@ slots, and their contents are placed one after the other inside
     * NODES_OPERATIONS.
     */
    @NonNull public static final String C8_NODE_XML_OPEARATION = "<NODES_OPERATIONS>%@%@</NODES_OPERATIONS>";
    /**
     * The three slots are filled in order: URL, Type and the child content.
     */
    @NonNull public static final String C8_NODE_XML_CREATE_NODE = "<CreateNode URL=\"%@\" Type=\"%@\">%@</CreateNode>";
    /**
     * This is the CreateNode form with an FG attribute, giving four slots: URL, Type, FG and child
     * content.
     */
    @NonNull public static final String C8_NODE_XML_CREATE_NODE_FLAG = "<CreateNode URL=\"%@\" Type=\"%@\" FG=\"%@\">%@</CreateNode>";
    /**
     * The two slots are the URL and the child content, usually ChangeAttribute elements.
     */
    @NonNull public static final String C8_NODE_XML_CHANGE_NODE = "<ChangeNode URL=\"%@\">%@</ChangeNode>";
    /**
     * The double space between attributes is ignored by XML parsers. The slots are URL, FG and
     * child content.
     */
    @NonNull public static final String C8_NODE_XML_CHANGE_NODE_FLAG = "<ChangeNode URL=\"%@\"  FG=\"%@\">%@</ChangeNode>";
    /**
     * The ChangeAttribute variants differ in their attribute sets. This one has Id, Type and
     * content. _2 adds ValueOp, _3 adds ListRes before ValueOp, _4 carries the value in a Value
     * attribute with empty content, and _5 adds AddFG.
     */
    @NonNull public static final String C8_NODE_XML_CHANGE_ATTR = "<ChangeAttribute Id=\"%@\" Type=\"%@\">%@</ChangeAttribute>";
    @NonNull public static final String C8_NODE_XML_CHANGE_ATTR_2 = "<ChangeAttribute Id=\"%@\" Type=\"%@\"  ValueOp=\"%@\">%@</ChangeAttribute>";
    @NonNull public static final String C8_NODE_XML_CHANGE_ATTR_3 = "<ChangeAttribute Id=\"%@\" Type=\"%@\" ListRes=\"%@\" ValueOp=\"%@\">%@</ChangeAttribute>";
    @NonNull public static final String C8_NODE_XML_CHANGE_ATTR_4 = "<ChangeAttribute Id=\"%@\" Type=\"%@\" Value=\"%@\"></ChangeAttribute>";
    @NonNull public static final String C8_NODE_XML_CHANGE_ATTR_5 = "<ChangeAttribute Id=\"%@\" Type=\"%@\" AddFG=\"%@\">%@</ChangeAttribute>";
    /**
     * A self-closing element with four slots, in the order Id, FG, Type and Value.
     */
    @NonNull public static final String C8_NODE_XML_PUBLISH_ATTR = "<PublishAttribute Id=\"%@\" FG=\"%@\" Type=\"%@\" Value=\"%@\"/>";
    /**
     * The tag name goes into the first and third slots, so both must receive the same name for the
     * element to be well formed. For example, name x and value 5 give <x>5</x>.
     */
    @NonNull public static final String C8_NODE_XML_ATTR_NOKEY = "<%@>%@</%@>";
    /**
     * The slots are tag name, Key, content and tag name again; the first and last must match.
     */
    @NonNull public static final String C8_NODE_XML_ATTR_WITH_KEY = "<%@ Key=\"%@\">%@</%@>";
    @NonNull public static final String C8_NODE_XML_ATTR_REF = "<ref>%@</ref>";
    /**
     * This form includes NoReflect="false", while DELETE_NODE below omits it.
     */
    @NonNull public static final String C8_NODE_XML_DELETE_NODE = "<DeleteNode URL=\"%@\" NoReflect=\"false\"/>";
    @NonNull public static final String C8_NODE_XML_VALIDATE_NODE = "<ValidateNode URL=\"%@\" WithAttributes=\"true\"/>";
    @NonNull public static final String C8_NODE_XML_EVAL_ATTRS = "<EvaluateAllAttributes/>";
    /**
     * Elements with no slots. In the full templates below, FlushChanges comes last inside
     * NODES_OPERATIONS.
     */
    @NonNull public static final String C8_NODE_XML_FLUSH_CHANGES = "<FlushChanges/>";

    /**
     * This has no trailing newline, so the templates below place their root element directly after
     * the declaration.
     */
    @NonNull public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
    @NonNull public static final String ENCODING = "UTF-8";

    /**
     * This value is concatenated as an attribute Id into CREATE_FAVORITE_USE_USER_URL. The older
     * "Item" name appears literally in the 4.3 favorite queries.
     */
    @NonNull public static final String C8_FAVORITE_ITEM = "__FavoriteItem__";
    @NonNull public static final String C8_FAVORITE_ITEM_OLD = "Item";

    /**
     * The texts "Documents" and "DocumentsAndComments" match JSON_RESPONSE_KEY_DOCUMENTS and
     * JSON_RESPONSE_KEY_DOCS_COMMENTS.
     */
    static public final String C8_NODE_ATTR_DOCUMENTS = "Documents";
    static public final String C8_NODE_ATTR_DOCS_CMNTS = "DocumentsAndComments";
    static public final String C8_NODE_TYPE_DOC_MASTER = "DocumentMaster";
    static public final String C8_NODE_TYPE_DOC_REV = "DocumentRevision";
    static public final String C8_NODE_TYPE_DOCUMENT = "Document";
    static public final String C8_NODE_TYPE_PROD_VER = "ProductVersion";
    /**
     * "Favorite" also appears as a literal Type value in the favorite templates and queries.
     */
    static public final String C8_NODE_TYPE_FAVORITE = "Favorite";

    /**
     * The offline document keys share text with JSON keys: "File", "File.File", "RevisionComment",
     * "CurrentRevision", "Revisions" and "Description".
     */
    @NonNull public static final String C8_OFFLINE_DOC_PATH = "File";
    @NonNull public static final String C8_OFFLINE_DOC_NAME = "File.File";
    @NonNull public static final String C8_OFFLINE_DOC_COMMENTS = "RevisionComment";
    @NonNull public static final String C8_OFFLINE_DOC_CURRENT_REVISION = "CurrentRevision";
    @NonNull public static final String C8_OFFLINE_DOC_REVISIONS = "Revisions";
    @NonNull public static final String C8_OFFLINE_DOC_DESCRIPTION = "Description";
    @NonNull public static final String C8_OFFLINE_DOC_SOURCE_FILE_PATH = "SourceFile";
    @NonNull public static final String C8_OFFLINE_FLAG_VALUE = "OfflineFlag";
    @NonNull public static final String C8_OFFLINE_RECORD = "OfflineRecord";

    /**
     * Image-related names. Thumbnail, SmallImage and Viewable repeat the JSON image keys, and
     * "Image" is concatenated into the image queries below.
     */
    @NonNull public static final String C8_IMAGE_DEFAULT = "Default";

    @NonNull public static final String C8_IMAGE = "Image";

    @NonNull public static final String C8_IMAGE_THUMBNAIL = "Thumbnail";
    @NonNull public static final String C8_IMAGE_SMALLIMAGE = "SmallImage";
    @NonNull public static final String C8_IMAGE_VIEWABLE = "Viewable";
    @NonNull public static final String C8_IMAGE_URL = "ImageUrl";

    /**
     * Keys for cached node data, in the same dotted style as the preference keys.
     */
    @NonNull public static final String NODE_FACTORY_CONFIG = "com.melritia.preferences.factory.config";
    /**
     * These two keys leave out the ".preferences" segment that the other keys here carry.
     */
    @NonNull public static final String NODE_PRODUCT_SPEC_ADMIN = "com.melritia.product.spec.admin";
    @NonNull public static final String NODE_PRODUCT_VERSION = "com.melritia.product.version";
    @NonNull public static final String NODE_LIST_USERS = "com.melritia.preferences.nodes.list.users";
    @NonNull public static final String NODE_LOCALE_SETTINGS = "com.melritia.localesettings";
    @NonNull public static final String NODE_LIST_FACTORIES_NODES = "com.melritia.preferences.nodes.list.factories.nodes";
    @NonNull public static final String NODE_LIST_FACTORIES_NODES_SELECTED = "com.melritia.preferences.nodes.list.factories.nodes.selected";
    @NonNull public static final String NODE_LIST_FACTORY_REVIEW_TEMPLATES = "com.melritia.preferences.nodes.list.factory.review.templates";
    @NonNull public static final String NODE_LIST_FACTORIES_EVENTS = "com.melritia.preferences.nodes.list.factories.events";

    /**
     * Search config
     */
    @NonNull public static final String QUERY_SEARCH_NO = "Reset Search";
    @NonNull public static final String QUERY_SEARCH_NAME = "Node_Name";
    @NonNull public static final String QUERY_SEARCH_FILE = "Node Name";
    @NonNull public static final String QUERY_SEARCH_TAGS = "Tags";

    /**
     * Placeholder tokens for getTemplateAny. The underscores on both sides keep "____PAR1____"
     * from matching inside "____PAR10____", so filling slot 1 never breaks slot 10.
     */
    public static final String TEMPLATE_PARAM1 = "____PAR1____";
    public static final String TEMPLATE_PARAM2 = "____PAR2____";
    public static final String TEMPLATE_PARAM3 = "____PAR3____";
    public static final String TEMPLATE_PARAM4 = "____PAR4____";
    public static final String TEMPLATE_PARAM5 = "____PAR5____";
    public static final String TEMPLATE_PARAM6 = "____PAR6____";
    public static final String TEMPLATE_PARAM7 = "____PAR7____";
    public static final String TEMPLATE_PARAM8 = "____PAR8____";
    public static final String TEMPLATE_PARAM9 = "____PAR9____";
    public static final String TEMPLATE_PARAM10 = "____PAR10____";
    /**
     * Index i holds ____PAR(i+1)____, and getTemplateAny pairs params[i] with this entry. Ten
     * entries exist, so at most ten params can be placed.
     */
    public static final String[] TEMPLATE_PARAMS = {TEMPLATE_PARAM1, TEMPLATE_PARAM2, TEMPLATE_PARAM3, TEMPLATE_PARAM4, TEMPLATE_PARAM5, TEMPLATE_PARAM6, TEMPLATE_PARAM7, TEMPLATE_PARAM8, TEMPLATE_PARAM9, TEMPLATE_PARAM10};

    /**
     * A full request document with one slot, ____PAR1____, for the operations, followed by
     * FlushChanges. A fragment such as DELETE_NODE fits that slot.
     */
    public static final String XML_NODES_OPERATIONS = XML_HEADER + "<NODES_OPERATIONS>" + TEMPLATE_PARAM1 + "<FlushChanges/>" + "</NODES_OPERATIONS>";
    /**
     * Slots: PAR1 is the new comment node URL, used three times (CreateNode, the appended ref and
     * ValidateNode); PAR2 is the Author ref; PAR3 is the comment text; PAR4 is the node whose
     * Comments refvector gets the new ref appended. Values are inserted verbatim, so a quote, < or
     * & in the comment text must be XML-escaped before the call.
     */
    public static final String CREATE_NODE_COMMENT = XML_HEADER + "<NODES_OPERATIONS><CreateNode URL=\"" + TEMPLATE_PARAM1 + "\" Type=\"Comment\"><ChangeAttribute Id=\"Author\" Type=\"ref\" Value=\"" + TEMPLATE_PARAM2 + "\" /><ChangeAttribute Id=\"Comment\" Type=\"string\" Value=\"" + TEMPLATE_PARAM3 + "\" /></CreateNode><ChangeNode URL=\"" + TEMPLATE_PARAM4 + "\"><ChangeAttribute Id=\"Comments\" Type=\"refvector\" ValueOp=\"Append\"><ref>" + TEMPLATE_PARAM1 + "</ref></ChangeAttribute></ChangeNode><ValidateNode URL=\"" + TEMPLATE_PARAM1 + "\" WithAttributes=\"true\" /><FlushChanges/></NODES_OPERATIONS>";
    /**
     * Slots: PAR1 is the new node URL, used three times; PAR2 is its Type; PAR3 is the node to
     * change; PAR4 is the refvector attribute Id that gets the new ref. For example, params "u1",
     * "Style", "u2", "Styles" give CreateNode URL="u1" Type="Style" and ChangeAttribute
     * Id="Styles" with <ref>u1</ref>.
     */
    public static final String CREATE_NODE = XML_HEADER + "<NODES_OPERATIONS><CreateNode URL=\"" + TEMPLATE_PARAM1 + "\" Type=\"" + TEMPLATE_PARAM2 + "\"/><ChangeNode URL=\"" + TEMPLATE_PARAM3 + "\"><ChangeAttribute Id=\"" + TEMPLATE_PARAM4 + "\" Type=\"refvector\" ValueOp=\"Append\"><ref>" + TEMPLATE_PARAM1 + "</ref></ChangeAttribute></ChangeNode><ValidateNode URL=\"" + TEMPLATE_PARAM1 + "\" WithAttributes=\"true\" /><FlushChanges/></NODES_OPERATIONS>";
    /**
     * PAR1 fills the new node URL, the name suffix after "MyFavorite", the appended ref and
     * ValidateNode. For example, "u1" gives Name="MyFavoriteu1". PAR2 is the favorite item ref,
     * and PAR3 is the node whose Favorites refvector is appended to.
     */
    public static final String CREATE_FAVORITE_USE_USER_URL = XML_HEADER + "<NODES_OPERATIONS><CreateNode URL=\"" + TEMPLATE_PARAM1 + "\" Type=\"Favorite\" Name=\"MyFavorite" + TEMPLATE_PARAM1 + "\"><ChangeAttribute Id=\"" + C8_FAVORITE_ITEM + "\" Type=\"ref\" Value=\"" + TEMPLATE_PARAM2 + "\" /></CreateNode><ChangeNode URL=\"" + TEMPLATE_PARAM3 + "\"><ChangeAttribute Id=\"Favorites\" Type=\"refvector\" ValueOp=\"Append\"><ref>" + TEMPLATE_PARAM1 + "</ref></ChangeAttribute></ChangeNode>" +  "<ValidateNode URL=\"" + TEMPLATE_PARAM1 + "\" WithAttributes=\"true\" /><FlushChanges/></NODES_OPERATIONS>";
    /**
     * A fragment with no declaration or wrapper and one slot for the URL. It fits the single slot
     * of XML_NODES_OPERATIONS.
     */
    public static final String DELETE_NODE = "<DeleteNode URL=\"" + TEMPLATE_PARAM1 + "\" />";
    /**
     * A complete document that deletes the PAR1 node and flushes, in one call.
     */
    public static final String DELETE_FAVORITE = XML_HEADER + "<NODES_OPERATIONS><DeleteNode URL=\"" + TEMPLATE_PARAM1 + "\" NoReflect=\"false\" /><FlushChanges/></NODES_OPERATIONS>";
    /**
     * Two %@ slots: the parent RValue, then an optional filter fragment such as
     * C8_FAVORITES_QUERY_FILTER. It uses %@ rather than ____PARn____, so getTemplateAny does not
     * fill it.
     */
    @NonNull public static final String C8_FAVORITES_QUERY_XML = "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Favorite\" /><Attribute Id=\"__Parent__\" Op=\"EQ\" RValue=\"%@\" />%@</QUERY>";
    /**
     * The single %@ slot is the node type the favorite item must have, checked through the
     * __FavoriteItem__ child.
     */
    @NonNull public static final String C8_FAVORITES_QUERY_FILTER = "<Attribute Id=\"Node Type\" Op=\"EQ\" SValue=\"%@\" Path=\"Child:__FavoriteItem__\" />";
    /**
     * This is the same filter, but its path goes through the older "Item" child name.
     */
    @NonNull public static final String C8_FAVORITES_QUERY_FILTER_VER_4_3 = "<Attribute Id=\"Node Type\" Op=\"EQ\" SValue=\"%@\" Path=\"Child:Item\" />";
    /**
     * This variant matches on the Node Name found two __Parent__ levels up instead of a direct
     * parent ref. Its slots are that name and then the filter fragment.
     */
    @NonNull public static final String C8_FAVORITES_QUERY_XML_VER_4_3 = "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Favorite\" /><Attribute Path=\"Child:__Parent__/Child:__Parent__\" Id=\"Node Name\" Op=\"EQ\" SValue=\"%@\" />%@</QUERY>";

    /**
     * A key name with no slot.
     */
    public static final String C8_CALL_OP_ATTR = "CallOperationAttributes";

    /**
     * A complete query document with an empty QUERY element.
     */
    public static final String QUERY_XML_EMPTY = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY></QUERY>";

    /***
     * STRINGS that represents defaults XML templates passed to reflection server
     **/
    @Retention(RetentionPolicy.SOURCE)public @interface TEMPLATE_STRING {}

    /**
     * This wraps ____PAR1____ in a QUERY element after the XML declaration.
     */
    public static final String TEMPLATE_QUERY_GENERAL = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY>" + TEMPLATE_PARAM1 + "</QUERY>";

    /**
     * Selects Style nodes whose IsTemplate is "false" and whose __Parent__ is not "centric:",
     * ordered by Name ascending. The template has no slots.
     */
    public static final String QUERY_STYLE_ALL = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/>/><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\"/></QUERY>";
    /**
     * This drops the parent condition and adds Active = "true". It has no slots.
     */
    public static final String QUERY_STYLE_ALL_ACTIVE = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" />/><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\"/></QUERY>";
    /**
     * Adds one reference condition to QUERY_STYLE_ALL. PAR1 is the attribute Id and PAR2 is the
     * referenced node URL placed in RValue.
     */
    public static final String QUERY_STYLE_BY_ATTRIBUTE_NODE_REF = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/><Attribute Id=\"" + TEMPLATE_PARAM1 + "\" Op=\"EQ\" RValue=\"" + TEMPLATE_PARAM2 + "\" />\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\" /></QUERY>";
    /**
     * This has the same slots as QUERY_STYLE_BY_ATTRIBUTE_NODE_REF and adds the Active = "true"
     * condition.
     */
    public static final String QUERY_STYLE_BY_ATTRIBUTE_NODE_REF_ACTIVE = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/><Attribute Id=\"" + TEMPLATE_PARAM1 + "\" Op=\"EQ\" RValue=\"" + TEMPLATE_PARAM2 + "\" />\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" Path=\"\" /></QUERY>";
    /**
     * This is not XML. PAR1 is a node URL, followed by a path query string with the same text as
     * C8_REQUEST_VALUE_PREF_FAVORITE.
     */
    public static final String SEARCH_FAVORITES = TEMPLATE_PARAM1+"?Path=Child:Preferences/Child:Favorites/Child:__FavoriteItem__";
    /**
     * The placeholder is written out as "____PAR1____" rather than through TEMPLATE_PARAM1. Its
     * text is identical, so getTemplateAny fills it with the parent URL, and the OR restricts
     * favorite items to the Style or Material types.
     */
    public static final String SEARCH_FAVORITES_DEEP = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Favorite\" /><Attribute Id=\"__Parent__\" Op=\"EQ\" RValue=\"____PAR1____\" /><OR><Attribute Id=\"Node Type\" Op=\"EQ\" SValue=\"Style\" Path=\"Child:__FavoriteItem__\" /><Attribute Id=\"Node Type\" Op=\"EQ\" SValue=\"Material\" Path=\"Child:__FavoriteItem__\" /></OR></QUERY>";

    /*********************
     STYLES/MATERIALS SECTION
     *********************/
    public static final String SEARCH_STYLE_OR_MATERIAL_ACTIVE_ONLY = XML_HEADER + "<QUERY><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND></OR><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * An AND of three groups. The third group matches PAR1 against Node Name or Code, so a single
     * param fills both places. For example, "red" gives SValue="%red%" twice. The % signs stay on
     * both sides of the inserted text.
     */
    public static final String SEARCH_STYLE_OR_MATERIAL = XML_HEADER + "<QUERY><AND><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/></AND></OR><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/></AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /></OR><OR><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /><Attribute Id=\"Code\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /></OR></AND>" + "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * Active usable Materials or active Styles, ordered by Name. The template has no slots.
     */
    public static final String SEARCH_STYLE_OR_MATERIAL_ALL = XML_HEADER + "<QUERY><AND><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND></OR><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /> <Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND></OR></AND><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    //search Material with "Usable" attribute only, or any Style
    public static final String SEARCH_STYLE_OR_MATERIAL_ALL_ACTIVE_ANY = XML_HEADER + "<QUERY><AND><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /></AND></OR></AND><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * Four alternatives: usable Material by Node Name, usable Material by Code, and non-template
     * Style under a non-root parent by Node Name or by Code. PAR1 appears four times and is filled
     * by one value.
     */
    public static final String SEARCH_STYLE_OR_MATERIAL_SIMPLIFIED = XML_HEADER + "<QUERY><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /><Attribute Id=\"Code\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"Code\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /></AND></OR><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * This matches SEARCH_STYLE_OR_MATERIAL_SIMPLIFIED, except that both Style branches also
     * require Active = "true".
     */
    public static final String SEARCH_STYLE_OR_MATERIAL_SIMPLIFIED_ACTIVE_TEMPLATE = XML_HEADER + "<QUERY><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /><Attribute Id=\"Code\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\" /><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /><Attribute Id=\"Code\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM1+ "%\" /><Attribute Id=\"Active\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND></OR><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * Usable Materials or non-template Styles under a non-root parent, with no text filter and no
     * slots.
     */
    public static final String SEARCH_STYLE_OR_MATERIAL_ANY = XML_HEADER + "<QUERY><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" +  C8_REQEUST_VALUE_FALSE + "\" /></AND></OR><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * PAR1 is an attribute Id and PAR2 the node URL it must reference. The two OR groups limit
     * results to Styles and Materials.
     */
    public static final String SEARCH_FAVORITE_STYLE_OR_MATERIAL = XML_HEADER + "<QUERY><AND><OR><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\" /></AND><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Attribute Id=\"__Parent__\" Op=\"NE\" RValue=\"centric:\"/><Attribute Id=\"IsTemplate\" Op=\"EQ\" Value=\"" + C8_REQEUST_VALUE_FALSE + "\" /></AND></OR><OR><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /> <Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /></OR><Attribute Id=\"" + TEMPLATE_PARAM1+ "\" Op=\"EQ\" RValue=\"" + TEMPLATE_PARAM2 + "\" /></AND>" + "<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * PAR1 is the node type, and the only other condition is Usable = "true".
     */
    public static final String QUERY_MATERIAL_NODE_BY_TYPE_ALL = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM1 + "\" />" +
            "            <Attribute Id=\"Usable\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\"/>" + "\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * PAR1 is the type and PAR2 an attribute Id. PAR3 appears twice, as the RValue for PAR2 and
     * for MaterialSecurityGroups, so either match is enough.
     */
    public static final String QUERY_MATERIAL_NODE_BY_ATTRIBUTE_REF = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM1 + "\" /><OR>" +
            "<Attribute Id=\"" + TEMPLATE_PARAM2 + "\" Op=\"EQ\" RValue=\"" + TEMPLATE_PARAM3 + "\" />"+
            "<Attribute Id=\"MaterialSecurityGroups\" Op=\"EQ\" RValue=\"" + TEMPLATE_PARAM3 + "\" /></OR>" +
            "            <Attribute Id=\"" + JSON_RESPONSE_KEY_USABLE + "\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\"/>\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * PAR1 appears twice, as a MaterialSecurityGroups ref and as a __Parent__ ref, so either match
     * selects a usable Material.
     */
    public static final String QUERY_MATERIAL_NODE_BY_MaterialSecurityGroups = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Material\" /><OR>" +
            "<Attribute Id=\"MaterialSecurityGroups\" Op=\"EQ\" RValue=\""+TEMPLATE_PARAM1+"\" />"+
            "<Attribute Id=\""+JSON_RESPONSE_KEY_PARENT+"\" Op=\"EQ\" RValue=\""+TEMPLATE_PARAM1+"\" /></OR>" +
            "<Attribute Id=\"" + JSON_RESPONSE_KEY_USABLE + "\" Op=\"EQ\" Value=\"" + C8_REQUEST_VALUE_TRUE + "\"/>\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";

    /**
     * All nodes of type PAR1, ordered by Name.
     */
    public static final String QUERY_BY_NODE_TYPE = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM1 + "\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * PAR1 is the node type, as in QUERY_BY_NODE_TYPE.
     */
    public static final String QUERY_NODE_BY_TYPE_ALL_ORDERED = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM1 + "\" />" + "\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * The slots are PAR1 type, PAR2 attribute Id and PAR3 referenced URL.
     */
    public static final String QUERY_NODE_BY_ATTRIBUTE_REF = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM1 + "\" /><Attribute Id=\"" + TEMPLATE_PARAM2 + "\" Op=\"EQ\" RValue=\"" + TEMPLATE_PARAM3 + "\" />" + "\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * The slot order here differs from QUERY_NODE_BY_ATTRIBUTE_REF: PAR1 is the attribute Id, PAR2
     * the search text between % signs and PAR3 the node type.
     */
    public static final String QUERY_NODE_BY_TYPE_AND_ATTRIBUTE_ALL = XML_HEADER + "<QUERY><Attribute Id=\"" + TEMPLATE_PARAM1 + "\" Op=\"RE\" SValue=\"%" + TEMPLATE_PARAM2 + "%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM3 + "\" />" + "\" /><OrderByNode Parameter=\"Name\" Sequence=\"ASC\" /></QUERY>";
    /**
     * This mixes both slot styles. FILTERNAME and FILTERVALUE are filled by getSearchXml and PAR1
     * by getTemplateAny; each helper leaves the other's tokens alone, so both must run.
     */
    public static final String QUERY_NODE_BY_TYPE_FILTERED_ORDERED = XML_HEADER + "<Query><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM1 + "\"/><OrderByNode Parameter=\"Name\"/></Query>";
    /**
     * This is the same as QUERY_NODE_BY_TYPE_FILTERED_ORDERED without the OrderByNode element.
     */
    public static final String QUERY_NODE_BY_TYPE_FILTERED_UNORDERED = XML_HEADER + "<Query><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM1 + "\"/></Query>";
    /**
     * All nodes of type PAR1 with no ordering.
     */
    public static final String QUERY_NODE_BY_TYPE_ALL_UNORDERED = XML_HEADER + "<QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + TEMPLATE_PARAM1 + "\" />" + "\" /></QUERY>";
    /**
     * All three named slots, NODETYPE, FILTERNAME and FILTERVALUE, are filled by getSearchXml, and
     * NODETYPE only when a node type is passed. This text ends with a newline, which the TAGS
     * variant does not.
     */
    public static final String QUERY_IMAGES_BY_TYPE_FILTERED_FILE_UNORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"NODETYPE\"/><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + C8_IMAGE + "\"/></Query>\n";
    /**
     * Unlike the FILE variant, the filter attribute here carries Path="Parent:Images". For
     * example, getSearchXml(this, "Node Name", "blue", "Style") gives Value="Style", Id="Node
     * Name" and SValue="%blue%".
     */
    public static final String QUERY_IMAGES_BY_TYPE_FILTERED_NAME_UNORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"NODETYPE\"/><Attribute Id=\"FILTERNAME\" Op=\"RE\" Path=\"Parent:Images\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + C8_IMAGE + "\"/></Query>";
    /**
     * The text matches QUERY_IMAGES_BY_TYPE_FILTERED_FILE_UNORDERED except that it has no trailing
     * newline.
     */
    public static final String QUERY_IMAGES_BY_TYPE_FILTERED_TAGS_UNORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"NODETYPE\"/><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"" + C8_IMAGE + "\"/></Query>";
    /**
     * PAR1 takes the node type through getTemplateAny. The attribute Id is fixed to Node Name, so
     * only FILTERVALUE is replaced by getSearchXml, and its FILTERNAME replacement finds nothing.
     */
    public static final String QUERY_TYPES_IMAGES_FILTERED_FILES_UNORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"" + TEMPLATE_PARAM1 + "\"/><Attribute Id=\"Node Name\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/></Query>";
    /**
     * This is the same as the FILES variant, but with the Parent:Images path on the Node Name
     * filter.
     */
    public static final String QUERY_TYPES_IMAGES_FILTERED_NAMES_UNORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"" + TEMPLATE_PARAM1 + "\"/><Attribute Id=\"Node Name\" Op=\"RE\" Path=\"Parent:Images\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/></Query>";
    /**
     * The filter attribute is fixed to Tags, and the text goes into FILTERVALUE.
     */
    public static final String QUERY_TYPES_IMAGES_FILTERED_TAGS_UNORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"" + TEMPLATE_PARAM1 + "\"/><Attribute Id=\"Tags\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/></Query>";
    /**
     * This has no ____PARn____ slot; FILTERNAME and FILTERVALUE are filled by getSearchXml.
     */
    public static final String QUERY_SITE_FILTERED_ORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query><Attribute Id=\"__Parent__\" Op=\"EQ\" RValue=\"centric:\"/><Access Right=\"Read\" Path=\"Parent:Images\"/><Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/><OrderByNode Parameter=\"Name\"/></Query>";
    /**
     * A private fragment that ORs four name suffix patterns: jpg, gif, png and bmp. The spaces
     * inside it sit between elements.
     */
    private static final String QUERY_FILE_IMAGES = "   <OR>" +
            "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.jpg\" />" +
            "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.gif\" />" +
            "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.png\" />" +
            "      <Node Parameter=\"Name\" Op=\"RE\" Value=\"%.bmp\" />" +
            "   </OR>";

    /**
     * This places the file image OR fragment before a named filter attribute, which getSearchXml
     * fills.
     */
    public static final String QUERY_FILE_IMAGES_FILTERED_UNORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>" +
            QUERY_FILE_IMAGES +
            "<Attribute Id=\"FILTERNAME\" Op=\"RE\" SValue=\"%FILTERVALUE%\"/></Query>";
    /**
     * This is the image fragment alone, with no filter and no slots.
     */
    public static final String QUERY_FILE_IMAGES_UNORDERED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Query>" +
            QUERY_FILE_IMAGES +
            "</Query>";

    public static final String URL_SYSTEM_PREFERENCES = "centric://REFLECTION/INSTANCE/UserPreferences/null";
    public static final String URL_SYSTEM_FILES = "centric://REFLECTION/INSTANCE/FileSystemFolder/Root";
    public static final String URL_SYSTEM_IMAGE_LIBRARY = "centric://REFLECTION/INSTANCE/ImageFolder/Image Library";
    public static final String C8_MANAGER_URL_63 = "centric://REFLECTION/INSTANCE/DocumentManager/Instance";
    /**
     * Cache folder names are plain names without separators.
     */
    public static final String C8_FILE_CACHE_FOLDER_NAME = "FilesCache";
    public static final String C8_IMAGE_CACHE_FOLDER_NAME = "ImageCache";
    public static final String C8_DOCUMENT_CACHE_FOLDER_NAME = "DocumentCache";
    public static final String C8_UPLOAD_FOLDER_NAME = "Upload";
    public static final String C8_UPLOAD_TASK_ID = "TaskId";
    /**
     * Unlike the folder names above, this value starts with a slash, so joining it to a directory
     * path by plain concatenation supplies the separator.
     */
    public static final String C8_PDF_COMPRESSION_CACHE = "/PDF_COMPRESSION_CACHE";
    /**
     * Error domain names share the "com.melritia" prefix of C8_WEBSERVICE_ERROR_DOMAIN.
     */
    public static final String C8_IMAGE_CACHECLEAN_ERROR_DOMAIN = "com.melritia.c8image_cache_cleaning";
    public static final String C8_IMAGE_GETIMAGE_ERROR_DOMAIN = "com.melritia.c8image_get_image";
    public static final String C8_DOCUMENT_CACHECLEAN_ERROR_DOMAIN = "com.melritia.c8document_cache_cleaning";
    public static final String C8_DOCUMENT_GETDOC_ERROR_DOMAIN = "com.melritia.c8document_get_doc";

    /**
     * The value starts with a fixed URL and has no slot.
     */
    public static final String URL_UNMANAGED_FILES = "centric://_CS_FileSystemUnmanaged";
    public static final String URL_UNMANAGED_FILES_KEY = "Prv.URL";
    public static final String PROPERTY_UNMANAGED = "X-FileVaultUnmanaged.CheckSubdirs";
    /**
     * The tokens that getSearchXml looks for. They appear in the templates above as bare words,
     * sometimes between % signs.
     */
    public static final String PARAM_NAME_NODETYPE = "NODETYPE";
    public static final String PARAM_NAME_FILTERNAME = "FILTERNAME";
    public static final String PARAM_NAME_FILTERVALUE = "FILTERVALUE";

    /**
     * A file name held as plain text.
     */
    public static final String C8_APP_PERMISSIONS_PLIST = "C8MobilePermissions.plist";

    /**
     * Constants used to process JSON Response
     */
    public static final String JSON_RESPONSE_KEY_IS_CURRENT = "IsCurrent";
    /**
     * Paging and revision keys read from JSON responses.
     */
    public static final String JSON_RESPONSE_KEY_IS_LATEST = "IsLatest";
    public static final String JSON_RESPONSE_KEY_HASMORE = "HasMoreResults";
    public static final String JSON_RESPONSE_KEY_TOTALCOUNT = "TotalCount";

    /**
     * New attribute IDs from C8 PLM version 7.8 support
     */
    public static final String ATTR_ID_IGNORE_IN_SEARCH_C8_7_8 = "IgnoreInSearch";
    /**
     * The query below writes "IgnoreInSearch" and "UploadedByUser" as literal text instead of
     * referring to these two constants.
     */
    public static final String ATTR_ID_UPLOADED_BY_USER_C8_7_8 = "UploadedByUser";

    /**
     * Image nodes with IgnoreInSearch = "false" whose UploadedByUser references PAR1. The spaces
     * between elements are kept as they are.
     */
    public static final String QUERY_MY_UPLOAD_IMAGES_C8_7_8 = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
            "<Query>" +
             "  <Attribute Id=\"IgnoreInSearch\" Op=\"EQ\" Value=\"false\" />" +
            "  <Attribute Id=\"UploadedByUser\" Op=\"EQ\" RValue=\""+TEMPLATE_PARAM1+"\" />" +
            "  <Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\" />" +
            "</Query>";

    /**
     * Attribute type names. The time type reuses the text "Time" from JSON_RESPONSE_KEY_TIME.
     */
    public static final String C8_ATTR_TYPE_ERROR = "error";
    public static final String C8_ATTR_TYPE_TIME =JSON_RESPONSE_KEY_TIME;

    /**
     * getBearer puts this scheme word and one space before the token.
     */
    public static final String BEARER = "Bearer";

    /**
     * Passes every argument unchanged to getTemplateAny, so slot-filling, error handling and the
     * null cases are the same as there.
     */
    public static final String getTemplate(String template, boolean flag, String ... params) {
       return getTemplateAny(template, flag, params);
    }

    /**
     * Fills the named tokens in a search template. FILTERNAME takes searchColumnName, FILTERVALUE
     * takes searchText and NODETYPE takes searchNodeType. A null template comes back as null.
     */
    public static final String getSearchXml(String template, String searchColumnName, String searchText, String searchNodeType) {
        if(template == null) {
            return template;
        }
        // FILTERNAME is replaced before FILTERVALUE, and every occurrence of each. String.replace
        // throws NullPointerException on a null replacement, so searchColumnName and searchText
        // must not be null. A column name containing "FILTERVALUE" would itself be rewritten by
        // the second replacement.
        String result = template.replace(PARAM_NAME_FILTERNAME, searchColumnName).replace(PARAM_NAME_FILTERVALUE, searchText);
        // When searchNodeType is null, any NODETYPE token stays in the result as literal text.
        if (searchNodeType != null) {
            result = result.replace(PARAM_NAME_NODETYPE, searchNodeType);
        }
        return result;
    }

    /**
     * Replaces the ____PARn____ placeholders of the template with the params, in order.
     */
    public static final String getTemplateAny(String template, boolean flag, String ... params) {
        // With null or empty params, the template comes back unchanged, null included. Any
        // ____PARn____ tokens stay in it, as they do for slots beyond params.length. For example,
        // CREATE_NODE with three params keeps "____PAR4____" in the attribute Id.
        if (params != null && params.length > 0) {
            // Replacements are chained on result so that each step sees the previous ones. A value
            // that itself contains "____PAR2____", passed for slot 1, is replaced again in step 2.
            String result = template;
            // The indexes run through params, not through TEMPLATE_PARAMS. With eleven params,
            // index 10 throws ArrayIndexOutOfBoundsException, which the catch below logs, and the
            // surplus value is dropped.
            for (int i = 0; i < params.length; i++) {
                try {
                    // String.replace changes every occurrence, so a token used several times is
                    // filled everywhere. CREATE_NODE_COMMENT, for example, needs PAR1 only once.
                    final String param = params[i];
                    // literal replacement, so "$" and "\" in values are kept as they are
                    result = result.replace(TEMPLATE_PARAMS[i], param);
                } catch (Throwable s) {
                    // The error is caught per slot: a null param (NullPointerException) or a null
                    // template is logged, and the loop goes on. The failed placeholder stays in
                    // the text, and a null template stays null.
                    Log.e(TAG, "!!!!!!!!!!!Error getTemplateAny. template:" + template, s);
                }
            }
            // Only reached when params were present; it swaps the filled text in for the template.
            template = result;
        }
        return template;
    }


    public static final String getBearer(String token) {
        // Concatenation turns a null token into the text "null", so getBearer(null) gives "Bearer
        // null". For example, getBearer("abc") gives "Bearer abc".
        return BEARER+" "+token;
    }

    /**
     * Writes the bearer value under the "authorization" key. With a null headers map, nothing
     * happens.
     */
    public static final void addBearerAuthorization(String token, @Nullable Map<String,String> headers) {
        if(headers != null) {
            // Map.put replaces any earlier value stored under the same key, so only the latest
            // token remains. An unmodifiable map rejects the call.
            headers.put(KEY_AUTHORIZATION, getBearer(token));
        }
    }
}
