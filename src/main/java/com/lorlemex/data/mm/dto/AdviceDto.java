/*
 * Holds one advice item shown to the user: ids, priority, the viewed, ignored and seen flags,
 * text, campaign name, creation time, and offer and image links. The user advice id doubles as the
 * record id, so getId, setId, getUserAdviceId and setUserAdviceId all read or write the same
 * field. The other setters store a value only when it differs and return whether it changed; setId
 * and setUserAdviceId return nothing. compareTo puts unviewed items first, then lower priority
 * values, then newer items.
 */
package com.lorlemex.data.mm.dto;

import com.lorlemex.data.mm.AbstractDto;

import java.net.URI;
import java.util.Date;

public class AdviceDto extends AbstractDto implements Comparable<AdviceDto> {
    /**
     * Serves as the record id through getId and setId.
     */
    private long userAdviceId;
    private long adviceVersionedId;
    private long offerId;
    private long priority;
    private boolean isViewed;
    private boolean isIgnored;
    private boolean isSeen;
    private String headline;
    private String body;
    private String callToAction;
    private String campaignName;
    private Date creationTime;
    private URI offerLink;
    private URI offerLink2;
    private URI largeImageUrl;
    private URI extraLargeImageUrl;

    @Override
    public long getId() {
        return userAdviceId;
    }

    @Override
    public void setId(final long id) {
        this.userAdviceId = id;
    }


    public long getUserAdviceId() {
        return userAdviceId;
    }

    /**
     * Writes the same field as setId and reports no change flag.
     */
    public void setUserAdviceId(final long userAdviceId) {
        this.userAdviceId = userAdviceId;
    }

    public long getAdviceVersionedId() {
        return adviceVersionedId;
    }

    public boolean setAdviceVersionedId(final long adviceVersionedId) {
        if (this.adviceVersionedId == adviceVersionedId)
            return false;

        this.adviceVersionedId = adviceVersionedId;
        return true;
    }

    public long getOfferId() {
        return offerId;
    }

    public boolean setOfferId(final long offerId) {
        if (this.offerId == offerId)
            return false;

        this.offerId = offerId;
        return true;
    }

    public long getPriority() {
        return priority;
    }

    public boolean setPriority(final long priority) {
        if (this.priority == priority)
            return false;

        this.priority = priority;
        return true;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public boolean setViewed(final boolean isViewed) {
        if (this.isViewed == isViewed)
            return false;

        this.isViewed = isViewed;
        return true;
    }


    public boolean isIgnored() {
        return isIgnored;
    }

    public boolean setIgnored(final boolean isIgnored) {
        if (this.isIgnored == isIgnored)
            return false;

        this.isIgnored = isIgnored;
        return true;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public boolean setSeen(final boolean isSeen) {
        if (this.isSeen == isSeen)
            return false;

        this.isSeen = isSeen;
        return true;
    }


    public String getHeadline() {
        return headline;
    }

    public boolean setHeadline(final String headline) {
        if (equals(this.headline, headline))
            return false;

        this.headline = headline;
        return true;
    }


    public String getBody() {
        return body;
    }

    public boolean setBody(final String body) {
        if (equals(this.body, body))
            return false;

        this.body = body;
        return true;
    }


    public String getCallToAction() {
        return callToAction;
    }

    public boolean setCallToAction(final String callToAction) {
        if (equals(this.callToAction, callToAction))
            return false;

        this.callToAction = callToAction;
        return true;
    }


    public String getCampaignName() {
        return campaignName;
    }

    public boolean setCampaignName(final String campaignName) {
        if (equals(this.campaignName, campaignName))
            return false;

        this.campaignName = campaignName;
        return true;
    }


    public Date getCreationTime() {
        return creationTime;
    }

    public boolean setCreationTime(final Date creationTime) {
        if (equals(this.creationTime, creationTime))
            return false;

        this.creationTime = creationTime;
        return true;
    }


    public URI getOfferLink() {
        return offerLink;
    }

    public boolean setOfferLink(final URI offerLink) {
        if (equals(this.offerLink, offerLink))
            return false;

        this.offerLink = offerLink;
        return true;
    }


    public URI getOfferLink2() {
        return offerLink2;
    }

    public boolean setOfferLink2(final URI offerLink2) {
        if (equals(this.offerLink2, offerLink2))
            return false;

        this.offerLink2 = offerLink2;
        return true;
    }


    public URI getLargeImageUrl() {
        return largeImageUrl;
    }

    public boolean setLargeImageUrl(final URI largeImageUrl) {
        if (equals(this.largeImageUrl, largeImageUrl))
            return false;

        this.largeImageUrl = largeImageUrl;
        return true;
    }


    public URI getExtraLargeImageUrl() {
        return extraLargeImageUrl;
    }

    public boolean setExtraLargeImageUrl(final URI extraLargeImageUrl) {
        if (equals(this.extraLargeImageUrl, extraLargeImageUrl))
            return false;

        this.extraLargeImageUrl = extraLargeImageUrl;
        return true;
    }


    /**
     * Returns a negative number when this item should come before another.
     */
    @Override
    public int compareTo(final AdviceDto another) {
        // Every branch below overwrites this starting value.
        int compare = 1;

        // An unviewed item sorts before a viewed one: if this item is viewed and the other is not,
        // the result is 1.
        if (isViewed != another.isViewed()) {
            compare = isViewed ? 1 : -1;
        } else if (priority != another.getPriority()) {
            // Compares with < rather than by subtraction, so two long priorities far apart cannot
            // overflow; priority 2 sorts before priority 5.
            compare = priority < another.getPriority() ? -1 : 1;
        } else {
            // The operands are swapped so the newest item sorts first: if this item was created
            // later, the result is negative. Another's creation time must be non-null here, and
            // equal times give 0.
            compare = another.getCreationTime().compareTo(creationTime);
        }

        return compare;
    }
}
