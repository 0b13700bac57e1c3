/*
 * Pairs a product with an integer per-unit fee and a quantity. From these it derives the line
 * total and two-decimal price strings, in which the fee is shown divided by 100.
 */
package com.lornelor.wx.pay;

import com.lornelor.util.StringUtils;

public class OrderProductInfo
{
    private WeiXinProduct m_product;
    private int m_fee;
    private int m_amount;

    public OrderProductInfo(WeiXinProduct product, int fee, int amount)
    {
        m_product = product;
        m_fee = fee;
        m_amount = amount;
    }

    public WeiXinProduct getProduct()
    {
        return m_product;
    }

    public int getAmount()
    {
        return m_amount;
    }

    public int getFee()
    {
        return m_fee;
    }

    public String getPrice()
    {
        return StringUtils.numberToStr((double) m_fee / 100, 2);
    }

    public int getTotalFee()
    {
        return m_fee * m_amount;
    }

    public String getTotalPrice()
    {
        // The integer product fee × amount is formed first and then divided in floating point, so
        // a fee of 250 and an amount of 3 give 750, shown as 7.50.
        return StringUtils.numberToStr((m_fee * m_amount) / (double) 100, 2);
    }
}
