/*
 * Keeps the follow-up links a response offers, each with an href, an HTTP method and a relation
 * name, and picks one of them by relation. Lookups compare relations case-insensitively and return
 * the first match in insertion order. getNextStateForCMStatus maps a credit monitor status to a
 * preferred relation and, for some statuses, falls back through other relations when the preferred
 * one is absent.
 */
package com.lorlemex.data.service.rest;

import java.util.ArrayList;
import java.util.List;

public class NextStates {

    /**
     * Null until the first addNextState or setNextStates call; every reader below checks for null.
     */
    private List<NextState> nextStates;

    public NextStates() {
        super();
    }

    public List<NextState> getNextStates() {
        return this.nextStates;
    }

    /**
     * The list is stored as given, so later changes the caller makes to it show through here.
     */
    public void setNextStates(List<NextState> nextStates) {
        this.nextStates = nextStates;
    }

    /**
     * Any argument may be null. The list is created on the first add, and duplicate entries are
     * kept.
     */
    public void addNextState(String nextHref, String nextMethod, String nextRelation) {
        NextState nextState = new NextState();
        nextState.setNextHref(nextHref);
        nextState.setNextMethod(nextMethod);
        nextState.setNextRelation(nextRelation);

        //Check if null
        if (this.nextStates == null)
            this.nextStates = new ArrayList<NextState>();
        //Add the next state
        nextStates.add(nextState);
    }


    public boolean hasStateWithRelation(String nextRelation) {
        boolean returnVal = false;

        //Check for null
        if (nextStates != null && nextStates.size() != 0) {
            //Loop through all states and return true if we find a match
            for (NextState nextState : nextStates) {
                // equalsIgnoreCase is called on the argument, so a null nextRelation throws
                // NullPointerException when the list is not empty; a state whose relation is null
                // never matches.
                if (nextRelation.equalsIgnoreCase(nextState.getNextRelation())) {
                    returnVal = true;
                    break;
                }
            }
        }

        //Return the answer
        return returnVal;
    }


    /**
     * Returns the first match in insertion order, or null when the list is null or empty or holds
     * no match.
     */
    public NextState getNextStateByRelation(String nextRelation) {

        //Check for null
        if (nextStates != null && nextStates.size() != 0) {
            //Loop through all states and return the first of this type
            for (NextState nextState : nextStates) {
                if (nextRelation.equalsIgnoreCase(nextState.getNextRelation())) {
                    return nextState;
                }
            }
        }

        //Since we have nothing to return, return null
        return null;

    }

    /**
     * A null status throws NullPointerException at the switch, and a status with no case here
     * yields null.
     */
    public NextState getNextStateForCMStatus(CreditMonitorService.CreditMonitorStatus status) {
        NextState nextState = null;

        //Determine which state to return based on our current status
        switch (status) {
            // Example: if both registerUserForVendor and getCreditProfileRegistration are present,
            // the first is returned; if only getCreditProfileRegistration is present, that one is
            // returned.
            case USER_NOT_REGISTERED:
                //Grab the registration state, if it's not there grab the profile registration
                nextState = getNextStateByRelation("registerUserForVendor");
                if (nextState == null) {
                    nextState = getNextStateByRelation("getCreditProfileRegistration");
                }
                break;

            case USER_DATA_PERSISTED:
                nextState = getNextStateByRelation("waitingOnKnowledgeChallengeQuestions");
                break;

            case USER_LOCKED_OUT:
                nextState = getNextStateByRelation("getStatus");
                break;

            case USER_CREDENTIALS_COLLISION:
                //Grab the 'update'
                nextState = getNextStateByRelation("updateCreditProfileRegistration");
                if (nextState == null) {
                    nextState = getNextStateByRelation("getCreditProfileRegistration");
                }
                break;

            // Tries waitingOnKnowledgeChallengeQuestions, then getStatus, then self, returning the
            // first one present.
            case CHALLENGE_QUESTIONS_WAITING:
                nextState = getNextStateByRelation("waitingOnKnowledgeChallengeQuestions");
                if (nextState == null) {
                    nextState = getNextStateByRelation("getStatus");
                }
                if (nextState == null) {
                    nextState = getNextStateByRelation("self");
                }
                break;

            case CHALLENGE_QUESTIONS_REQUESTED:
                nextState = getNextStateByRelation("waitingOnKnowledgeChallengeQuestions");
                break;

            case CHALLENGE_QUESTIONS_RECEIVED:
                nextState = getNextStateByRelation("validateKnowledgeChallengeAnswers");
                if (nextState == null) {
                    nextState = getNextStateByRelation("getKnowledgeChallengeQuestions");
                }
                break;

            // Same three-step fallback, but it starts from waitingOnAnswerValidation.
            case CHALLENGE_VALIDATION_WAITING:
                nextState = getNextStateByRelation("waitingOnAnswerValidation");
                if (nextState == null) {
                    nextState = getNextStateByRelation("getStatus");
                }
                if (nextState == null) {
                    nextState = getNextStateByRelation("self");
                }
                break;

            case CHALLENGE_VALIDATION_RECEIVED:
                nextState = getNextStateByRelation("getStatus");
                break;

            // Uses the same fallback pair as SERVICE_UNAVAILABLE_EXCEPTION_RETRY below.
            case CHALLENGE_VALIDATION_FAILED:
                //Try to go back to the knowledge challenge questions
                nextState = getNextStateByRelation("getKnowledgeChallengeQuestions");
                if (nextState == null) {
                    nextState = getNextStateByRelation("getCreditProfileRegistration");
                }
                break;

            case REGISTRATION_COMPLETED:
                nextState = getNextStateByRelation("getCreditReportStatus");
                break;

            case CREDIT_REPORT_RECEIVED:
                nextState = getNextStateByRelation("getCreditReport");
                break;

            case CREDIT_REPORT_WAITING:
                nextState = getNextStateByRelation("getCreditReportStatus");
                break;

            case CREDIT_REPORT_ERROR:
                //Grab update link
                nextState = getNextStateByRelation("updateCreditReport");
                break;

            case SERVICE_UNAVAILABLE_EXCEPTION_RETRY:
                //Try to go back to the knowledge challenge questions
                nextState = getNextStateByRelation("getKnowledgeChallengeQuestions");
                if (nextState == null) {
                    nextState = getNextStateByRelation("getCreditProfileRegistration");
                }
                break;
        }

        // Null when neither the preferred relation nor any fallback is present.
        return nextState;
    }

    /**
     * A list that was never filled counts as size 0.
     */
    public int size() {
        return nextStates != null ? nextStates.size() : 0;
    }

    /**
     * An inner class, not a static one, so each instance is tied to an enclosing NextStates;
     * addNextState creates it that way.
     */
    public class NextState {

        private String nextMethod;
        private String nextHref;
        private String nextRelation;

        public NextState() {
            super();
        }

        public String getNextHref() {
            return this.nextHref;
        }

        public void setNextHref(String nextHref) {
            this.nextHref = nextHref;
        }

        public String getNextMethod() {
            return this.nextMethod;
        }

        public void setNextMethod(String nextMethod) {
            this.nextMethod = nextMethod;
        }

        public String getNextRelation() {
            return this.nextRelation;
        }

        public void setNextRelation(String nextRelation) {
            this.nextRelation = nextRelation;
        }


    }

}
