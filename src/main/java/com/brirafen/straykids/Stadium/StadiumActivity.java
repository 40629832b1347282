package com.brirafen.straykids.Stadium;

import com.brirafen.straykids.Base.BaseActivity;

public class StadiumActivity extends BaseActivity {

    /** A registered seat: the concert date (yyyy-MM-dd), zone, row and seat with their indexes, and the interactive data. */
    public static class ConcertAllData {
        private final String date;
        private final String zone;
        private final int zoneIndex;
        private final String row;
        private final int rowIndex;
        private final String seat;
        private final int seatIndex;
        private final String controlData;

        public ConcertAllData() {
            this("", "", 0, "", 0, "", 0, "");
        }

        public ConcertAllData(String date, String zone, int zoneIndex, String row, int rowIndex, String seat, int seatIndex, String controlData) {
            this.date = date;
            this.zone = zone;
            this.zoneIndex = zoneIndex;
            this.row = row;
            this.rowIndex = rowIndex;
            this.seat = seat;
            this.seatIndex = seatIndex;
            this.controlData = controlData;
        }

        public String getDate() { return date; }
        public String getZone() { return zone; }
        public int getZoneIndex() { return zoneIndex; }
        public String getRow() { return row; }
        public int getRowIndex() { return rowIndex; }
        public String getSeat() { return seat; }
        public int getSeatIndex() { return seatIndex; }
        public String getControlData() { return controlData; }
    }
}
