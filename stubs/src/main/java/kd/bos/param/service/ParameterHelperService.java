// Stand-in for the platform's parameter helper service (IParameterHelperService in kd-services.properties): the root
// org put in, 0 until one is.
package kd.bos.param.service;

public class ParameterHelperService implements IParameterHelperService {
    private long rootOrgId;

    @Override
    public long getParamRootOrgId() { return rootOrgId; }
    public void setParamRootOrgId(long rootOrgId) { this.rootOrgId = rootOrgId; }
}
