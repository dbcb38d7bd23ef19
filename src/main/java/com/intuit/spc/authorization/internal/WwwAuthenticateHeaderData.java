/*
 * Collects the challenges of one WWW-Authenticate header in insertion order; getChallenges returns
 * the live list, so callers add to it directly.
 */
package com.intuit.spc.authorization.internal;

import java.util.ArrayList;
import java.util.List;

public class WwwAuthenticateHeaderData
{
    private List<WwwAuthenticateChallenge> mChallenges;

    public WwwAuthenticateHeaderData()
    {
        mChallenges = new ArrayList<WwwAuthenticateChallenge>();
    }

    public List<WwwAuthenticateChallenge> getChallenges()
    {
        return mChallenges;
    }
}
