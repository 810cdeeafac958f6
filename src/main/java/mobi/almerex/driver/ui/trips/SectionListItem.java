/*
 * One row of the trips list, either a date header or an expedition; each constructor sets one
 * field and leaves the other null. FragmentTrips relies on expedition rows having a null date
 * title when it checks for existing headers.
 */
package mobi.almerex.driver.ui.trips;

import mobi.almerex.driver.model.Expedition;

public class SectionListItem {
    public String dateTitle;

    public String getDateTitle() {
        return dateTitle;
    }

    public void setDateTitle(String dateTitle) {
        this.dateTitle = dateTitle;
    }

    public Expedition getExpeditionElement() {
        return expeditionElement;
    }

    public void setExpeditionElement(Expedition expeditionElement) {
        this.expeditionElement = expeditionElement;
    }

    public Expedition expeditionElement;

    public SectionListItem(Expedition expedition) {
        this.expeditionElement = expedition;
    }

    public SectionListItem(String dateTitle){
        this.dateTitle = dateTitle;
    }

}
