// Stand-in for the platform's BosPrintBusinessService: takes the print template files of a deploy.
package kd.bos.mservice.print;

import java.util.List;

import kd.bos.mservice.print.param.PrintDeployFile;

public interface BosPrintBusinessService {
    void deployPrintFile(List<PrintDeployFile> files);
}
