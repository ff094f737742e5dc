// Stand-in for the platform's CardListColumnAp: a column of a card list.
package kd.bos.metadata.list;

public class CardListColumnAp extends ListColumnAp {
}
