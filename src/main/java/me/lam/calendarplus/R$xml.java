/*
 * Holds compile-time IDs for four XML resources, 0x7f140000 to 0x7f140003 in name order.
 */
package me.lam.calendarplus;

public final class R$xml {
  public static final int backup_scheme = 0x7f140000;

  public static final int gma_ad_services_config = 0x7f140001;

  public static final int image_share_filepaths = 0x7f140002;

  public static final int settings = 0x7f140003;

  private R$xml() {}
}
