package cn.lansatec.cwos.client.event.event.mode;

import lombok.Data;

/**
 * Stand-in for the event bus's identity card data: the card fields a registry can bind to person
 * properties (sex 1 male, 2 female; birthday yyyyMMdd; the stored path of the card's picture).
 */
@Data
public class CardData {

    private String name;

    private String cardId;

    private String sex;

    private String birthday;

    private String cardImagePath;
}
