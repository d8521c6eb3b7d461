package com.veltenia.cast.internal.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A claim request together with its result, kept so the claim can later be compensated.
 */
public final class ClaimReceipt {
    private final ClaimRequest request;
    private final ClaimResult result;
    private final List<ZoneOwnerToken> issuedTokens;

    /**
     * The issued tokens are the grants minted under this request's operation id. Kept tokens
     * carry the operation that minted them, so ALREADY_OWNER and rejections issue none, and a
     * replay yields the tokens its first run minted.
     */
    ClaimReceipt(ClaimRequest request, ClaimResult result) {
        this.request = Objects.requireNonNull(request, "request");
        this.result = Objects.requireNonNull(result, "result");
        List<ZoneOwnerToken> issued = new ArrayList<ZoneOwnerToken>();
        for (ZoneOwnerToken token : result.getGrants()) {
            if (token.getClaimOperationId().equals(request.getClaimOperationId())) {
                issued.add(token);
            }
        }
        this.issuedTokens = Collections.unmodifiableList(issued);
    }

    public ClaimRequest getRequest() {
        return request;
    }

    public ClaimResult getResult() {
        return result;
    }

    /** Unmodifiable. */
    public List<ZoneOwnerToken> getIssuedTokens() {
        return issuedTokens;
    }

    /** True when this claim minted at least one token. */
    public boolean isCreatedOwner() {
        return !issuedTokens.isEmpty();
    }
}
