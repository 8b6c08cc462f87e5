/*
 * Two-method contract: report an item's type by position, and act on it.
 */
package com.renreria.mate.intent;

public interface ChoiceHandler {

    void performAction(int itemPosition, int itemType);

    int getItemType(int position);

}
