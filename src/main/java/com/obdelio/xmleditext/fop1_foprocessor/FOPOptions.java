/*
 * Provides the FOP preferences sheet, which edits the configuration through a FOPConfig built from
 * the shared ConfigInfo.
 */
package com.obdelio.xmleditext.fop1_foprocessor;

final class FOPOptions extends Options
{
    public FOPOptions(ConfigInfo configInfo)
    {
        super("fop", "FOP", configInfo, "Apache FOP");
    }

    @Override
    protected Config createConfig(ConfigInfo configInfo)
    {
        return new FOPConfig(configInfo.getConfigURL(),
                             configInfo.mayDeleteConfigDir());
    }
}
