// Stand-in for the platform's IParameterHelperService: the root org that app parameters are kept for.
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
