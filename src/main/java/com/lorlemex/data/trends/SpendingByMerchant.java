/*
 * Spending group with no state or behavior beyond its SpendingGroup base.
 */
package com.lorlemex.data.trends;

public class SpendingByMerchant extends SpendingGroup {

}
