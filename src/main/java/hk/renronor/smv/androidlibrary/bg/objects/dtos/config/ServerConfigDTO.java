/*
 * Holds the server-supplied configuration in five sections, which Jackson binds from the top-level
 * keys smvcommon, smvclient, smvdriver, smvlogger and smvmaps. The classes declare no constructors
 * and every field is public, so Jackson creates each object with the implicit no-argument
 * constructor and sets the fields directly. A key missing from the JSON leaves an object field
 * null and a primitive at 0 or false. Common carries a base URL and one string per server
 * endpoint, and the other sections carry settings for the client and driver apps, logging and map
 * lookups.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class ServerConfigDTO {

    /**
     * The JSON key differs from the Java field name. Renaming the field does not change what is
     * read, but changing the annotation value does.
     */
    @JsonProperty("smvcommon")
    public Common common;
    @JsonProperty("smvclient")
    public Client client;
    @JsonProperty("smvdriver")
    public Driver driver;
    @JsonProperty("smvlogger")
    public Logger logger;
    @JsonProperty("smvmaps")
    public Maps maps;

    /**
     * Shared section: baseUrl plus one string per server endpoint, each kept exactly as sent, with
     * no joining or checking here.
     */
    public static class Common {

        public String baseUrl;
        /**
         * This is an int, so an absent key reads as 0 and cannot be told apart from a real 0.
         */
        public int exceptionStatusCode;

        public String auth;
        public String authRefresh;

        public String dataRevision;

        public String time;

        public String systemStatus;

        public String serviceList;
        public String serviceIcon;
        public String serviceSound;

        public String districtList;
        public String districtSound;

        public String roadList;
        public String roadSound;

        public String tollList;
        public String tollSound;

        public String enumTranslate;

        public String queueDirectionList;

        public String vehicleInformation;

        public String driverCode;
        public String driverProfile;
        public String driverService;
        public String driverRegistration;
        public String driverVehicle;
        public String driverValidation;
        public String driverSession;
        public String driverStatistics;
        public String driverQueue;
        public String driverOrder;
        public String driverOrderAlter;
        public String driverOrderCancel;
        public String driverOrderConfirm;
        public String driverOrderCancelConfirm;
        public String driverOrderAccept;
        public String driverOrderActivity;
        public String driverOrderReject;
        public String driverCurrentOrder;
        public String driverMyOrder;

        public String anonymousEnrollment;

        public String mobileDevice;

        public String clientValidation;
        public String clientEnquiryRoute;
        public String clientEnquiryPrice;
        public String clientSession;
        public String clientOrder;
        public String clientOrderCancel;
        public String clientOrderCancelConfirm;
        public String clientMyOrder;
        public String clientOrderTracking;
        public String clientVehicleType;
        public String clientInformation;
        public String clientCustomerInfo;

        public String associationTrafficSpeedingReport;
        public String associationTrafficSpeedingReportActive;

    }

    public static class Client {

        public String tcUrl;
        public String chargeUrl;

        public GooglePlace googlePlace;
        /**
         * Nothing here stops two entries from sharing a carrierId, so a lookup by carrier has to
         * decide which entry wins.
         */
        public List<FacebookPage> fbPageIds;

        public int androidMinVersion;
        public int androidRecommendVersion;
        public boolean forceCleanCache;

        public static class GooglePlace {

            public double lat;
            public double lng;
            public int radius;

        }

        public static class FacebookPage {

            public int carrierId;
            public String pageId;

        }

    }

    /**
     * Driver app settings: switches, order alarm and monitoring values, queue guard values and
     * refresh intervals. All are primitives whose units this class does not fix, and absent keys
     * read as 0 or false.
     */
    public static class Driver {

        public boolean canRegister;
        public List<Assist> assist;
        public List<Notice> notices;

        public int androidMinVersion;
        public int androidRecommendVersion;
        public boolean forceCleanCache;

        public int orderAlarmFirst;
        public int orderAlarmSecond;
        public int orderAlarmThird;
        public boolean orderAutoConfirm;
        public int orderGiveupTimeLimit;
        public boolean orderPopupAutoRejectEnable;
        public int orderPopupAutoRejectMinTime;
        /**
         * This is a list of plain strings rather than an enum, so unfamiliar values bind without
         * error.
         */
        public List<String> orderMonitoringFor;
        public int orderMonitoringDistanceThreshold;
        public int orderMonitoringArriveTimeThreshold;
        public int orderMonitoringArriveAskDelay;
        public int orderMonitoringCallAskDelay;
        public int orderMonitoringFinishAskDelay;
        public int orderMonitoringFinishDelay;
        public int queueGuardDeviation;
        public int queueGuardLocationMissingThreshold;
        public int queueGuardThreshold;
        public boolean queueGuardSimulation;
        public int queueGuardDelayOutOfQueueWarning;
        public boolean queueGuardEnable;

        /**
         * This is the only float in the section, and a JSON integer such as 1 binds to 1.0f.
         */
        public float listMyOrderRatio;

        public boolean relationshipRemindEnable;
        public int relationshipRemindFirst;
        public int relationshipRemindSecond;

        public int restartForce;
        public int restartThreshold;
        public int getQueueBackgroundInterval;
        public int getQueueForegroundInterval;
        public int keepSessionAliveBackgroundInterval;
        public int keepSessionAliveForegroundInterval;
        public int listOrderBackgroundRefreshInterval;
        public int listOrderForegroundRefreshInterval;

        /**
         * Maps string keys to text for one carrier.
         */
        public static class Assist {

            public int carrierId;
            public Map<String, String> message;

        }

        public static class Notice {

            public int carrierId;
            public String noticeId;

        }

    }

    /**
     * level and url are free strings, and enable and allLog read as false when absent.
     */
    public static class Logger {

        public boolean enable;
        public boolean allLog;
        public String level;
        public String url;

    }

    /**
     * Has its own baseUrl, separate from Common.baseUrl, plus one string each for autocomplete,
     * geocode and place detail.
     */
    public static class Maps {

        public boolean enable;
        public String baseUrl;
        public String autoComplete;
        public String geocode;
        public String placeDetail;

    }

}
