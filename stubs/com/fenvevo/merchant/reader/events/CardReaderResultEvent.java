// Stand-in for the card-reader SDK (outside code, not served by any registry): the outcome of a reader operation.
package com.fenvevo.merchant.reader.events;

public class CardReaderResultEvent {

    public enum Result {
        SUCCESS, FAILURE, LOCATION_DISABLED;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    private final Result mResult;

    public CardReaderResultEvent(Result result) {
        mResult = result;
    }

    public Result getResult() {
        return mResult;
    }
}
