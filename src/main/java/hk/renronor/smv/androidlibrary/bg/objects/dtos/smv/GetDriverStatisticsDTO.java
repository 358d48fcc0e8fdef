/*
 * Groups driver statistics by date, with a cutoffTime alongside. Each date holds per-carrier order
 * counts and amounts.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import java.util.List;
import java.util.Map;

public class GetDriverStatisticsDTO {

    public long cutoffTime;

    public List<Data> datas;

    public static class Data {

        public long date;

        public List<Item> items;

        public static class Item {

            public int numberOfOrder;

            /**
             * This is a double, so totals summed over many items can pick up binary rounding.
             */
            public double amount;

            public int carrierId;

            public Map<String, String> carrierName;

        }

    }

}
