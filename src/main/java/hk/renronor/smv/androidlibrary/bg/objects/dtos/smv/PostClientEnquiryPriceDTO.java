/*
 * Holds a price enquiry reply: a success flag, total amount, failure text, itemized charges and
 * pricelist remarks, with names and remarks given as string-keyed maps.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import java.util.List;
import java.util.Map;

public class PostClientEnquiryPriceDTO {

    public boolean success;
    public double amount;
    /**
     * failReason is a plain String here, unlike the enum in order replies.
     */
    public String failReason;
    public String failMessage;
    public List<Charge> charges;
    public List<PricelistRemark> pricelistRemarks;

    public static class PricelistRemark {
        public Map<String, String> remark;
        public int from, to;
    }

    public static class Charge {
        public String item;
        public Map<String, String> name;
        public double value;
    }
}
