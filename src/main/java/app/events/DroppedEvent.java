/*
 * Immutable record of how many events were dropped and why. Callers build it through a mutable
 * Builder whose defaults are a zero count and REASON_UNKNOWN. DropReason gives each reason a fixed
 * integer through ProtoEnum.getNumber, so an encoder can write it as a number.
 */
package app.events;

import com.google.firebase.encoders.proto.ProtoEnum;

public final class DroppedEvent {
    /**
     * Shared instance holding the Builder defaults: count 0 and REASON_UNKNOWN.
     */
    private static final DroppedEvent DEFAULT = builder().build();
    private final long droppedCount;
    private final DropReason reason;
    
    public static final class Builder {
        private long droppedCount;
        private DropReason reason;
        
        /**
         * Package-private, so code outside the package gets a builder only from
         * DroppedEvent.builder().
         */
        Builder() {
            droppedCount = 0;
            reason = DropReason.REASON_UNKNOWN;
        }
        
        public DroppedEvent build() {
            return new DroppedEvent(droppedCount, reason);
        }
        
        /**
         * Each setter returns the same builder so calls can be chained before build().
         */
        public Builder setDroppedCount(long droppedCount) {
            this.droppedCount = droppedCount;
            return this;
        }
        
        public Builder setReason(DropReason dropReason) {
            reason = dropReason;
            return this;
        }
    }
    
    public enum DropReason implements ProtoEnum {
        /**
         * getNumber returns these codes rather than the declaration order, so changing a code
         * changes what an encoded reason means.
         */
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);
        
        private final int code;
        
        DropReason(int code) {
            this.code = code;
        }
        
        @Override
        public int getNumber() {
            return code;
        }
    }
    
    DroppedEvent(long droppedCount, DropReason dropReason) {
        this.droppedCount = droppedCount;
        reason = dropReason;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    public long getDroppedCount() {
        return droppedCount;
    }
    
    public DropReason getReason() {
        return reason;
    }
}
