/*
 * Builds a QAuthLoginSetting from SAX callbacks for a login-settings XML reply. Each element's
 * value arrives in the attributes argument of parserEndElement. There it is matched by
 * case-insensitive tag name: flag tags become true only for "1", and numeric tags are parsed as
 * int or long. Opening and closing second_sv_info and passwordless toggle two group flags, because
 * qrcode_en and approve_login_en occur in both groups and go to different fields depending on
 * which group is open. Read the result with getQAuthLoginSetting once parsing ends.
 */
package com.zendavel.qdk.qtshttp.authenticator.util;

import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginSetting;
import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;
import com.lanmetro.debugtools.DebugLog;

public class XMLLoginSettingParser implements QCL_BaseSaxXMLParser {

    /**
     * getQAuthLoginSetting hands back this same instance. A tag that appears twice overwrites the
     * earlier value.
     */
    private QAuthLoginSetting mSetting = new QAuthLoginSetting();
    /**
     * Both group flags start false, so qrcode_en or approve_login_en seen outside either group is
     * dropped.
     */
    private boolean in2svInfoGroup = false;
    private boolean inPasswordLessGroup = false;
    public XMLLoginSettingParser()
    {
    }


    /**
     * A group opens only when attributes is non-null. A start callback with null attributes leaves
     * the flag false, so that group's qrcode_en and approve_login_en are ignored.
     */
    @Override
    public void parserStartElement(String uri, String localName, String qName, String attributes) {
        if(attributes != null && localName != null)
        {
            if(localName.equalsIgnoreCase("second_sv_info"))
            {
                in2svInfoGroup = true;
            }
            else if(localName.equalsIgnoreCase("passwordless"))
            {
                inPasswordLessGroup = true;
            }
        }
    }

    /**
     * Null attributes skip the whole callback, including the group-closing branches, so a group
     * flag can then stay set. Any non-null value other than "1", such as "true" or "", sets a flag
     * field to false.
     */
    public void parserEndElement(String uri, String localName, String qName, String attributes)
    {
        if(attributes != null && localName != null)
        {
            try
            {
                if (localName.equalsIgnoreCase("myqnapcloud")) {

                    // For example, "1" gives true and "0" gives false.
                    mSetting.isMyQnapCloudEnabled = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("backup_email"))
                {
                    mSetting.backupEmail = attributes;
                }
                else if(localName.equalsIgnoreCase("use_personal_email"))
                {
                    mSetting.isUsePersonalEmail = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("personal_email"))
                {
                    mSetting.personalEmail = attributes;
                }
                else if(localName.equalsIgnoreCase("max_all_device_number"))
                {
                    // A value that is not a decimal int throws NumberFormatException. The catch
                    // below logs it and leaves this field unchanged, and later tags are still
                    // handled in their own callbacks.
                    mSetting.maxAllDeviceNumber = Integer.parseInt(attributes);
                }
                else if(localName.equalsIgnoreCase("max_device_number"))
                {
                    mSetting.maxDeviceNumber = Integer.parseInt(attributes);
                }
                else if(localName.equalsIgnoreCase("device_number"))
                {
                    mSetting.deviceNumber = Integer.parseInt(attributes);
                }
                else if(localName.equalsIgnoreCase("second_sv_info"))
                {
                    // Clearing the flag here keeps a qrcode_en or approve_login_en that follows
                    // the group from being stored as a 2SV setting.
                    in2svInfoGroup = false;
                }
                else if(localName.equalsIgnoreCase("passwordless"))
                {
                    inPasswordLessGroup = false;
                }
                else if(localName.equalsIgnoreCase("second_sv_support"))
                {
                    mSetting.is2svSupport = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("second_sv_en"))
                {
                    mSetting.is2svEnabled = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("second_sv_date"))
                {
                    // The date is stored as a raw long; this parser does not convert it to any
                    // time unit.
                    mSetting.date2sv = Long.parseLong(attributes);
                }
                else if(localName.equalsIgnoreCase("is_force_2sv_en"))
                {
                    mSetting.isForce2svEnabled = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("is_force_2sv_effect"))
                {
                    mSetting.isForce2svEffect = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("user_2sv_state"))
                {
                    mSetting.user2svState = Integer.parseInt(attributes);
                }
                else if(localName.equalsIgnoreCase("security_code_en"))
                {
                    mSetting.isSecurityCodeEnabled = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("qrcode_en"))
                {
                    // If both group flags are somehow set, the 2SV field wins because it is
                    // checked first.
                    if(in2svInfoGroup)
                    {
                        mSetting.isQrcode2svEnabled = attributes.equals("1");
                    } else if(inPasswordLessGroup)
                    {
                        mSetting.isQrcodePasswordLessEnabled = attributes.equals("1");
                    }
                }
                else if(localName.equalsIgnoreCase("approve_login_en"))
                {
                    if(in2svInfoGroup)
                    {
                        mSetting.isApproveLogin2svEnabled = attributes.equals("1");
                    }
                    else if(inPasswordLessGroup)
                    {
                        mSetting.isApproveLoginPasswordLessEnabled = attributes.equals("1");
                    }
                }
                else if(localName.equalsIgnoreCase("vcode_en"))
                {
                    mSetting.isVCodeEnabled = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("passwordless_support"))
                {
                    mSetting.isPasswordLessSupport = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("passwordless_en"))
                {
                    mSetting.isPasswordLessEnabled = attributes.equals("1");
                }
                else if(localName.equalsIgnoreCase("passwordless_date"))
                {
                    mSetting.datePasswordLess = Long.parseLong(attributes);
                }
            }
            catch (Exception exception)
            {
                DebugLog.log(exception);
            }

        }
    }

    public QAuthLoginSetting getQAuthLoginSetting()
    {
        return  mSetting;
    }
}
