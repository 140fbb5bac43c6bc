/*
 * Gives each payment record kind a fixed numeric id. getType maps an id back to its constant.
 */
package com.braromex.smartMove.common.ralratia.payments;

public enum PaymentRecordType
{

  Cash(0),
  Card(1),
  Account(2),
  Subsidy(3),
  Other(4),
  EFTPOS(5),
  CabCharge(6),
  Unknown(7),
  StripeApp(8),
  StripeRegisteredCard(9),
  Adjustment(10),
  EWayApp(11),
  EWayRegisteredCard(12);

  private final int id;

  PaymentRecordType(int id)
  {
    this.id = id;
  }

  public int getID()
  {
    return id;
  }

  /**
   * Scans all constants in order. An id with no constant, such as 13 or -1, yields Unknown, not
   * null or an exception.
   */
  public static PaymentRecordType getType(int index)
  {
    PaymentRecordType paymentTypeResult = Unknown;
    PaymentRecordType[] paymentTypes = PaymentRecordType.values();
    for (PaymentRecordType paymentType : paymentTypes)
    {
      if (paymentType.id == index)
      {
        paymentTypeResult = paymentType;
        break;
      }
    }
    return paymentTypeResult;
  }
}
