// Part of the BosPrintBusinessService stand-in: keeps the print files deployed.
package kd.bos.mservice.print;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.mservice.print.param.PrintDeployFile;

public class BosPrintBusinessServiceImpl implements BosPrintBusinessService {
    private final List<PrintDeployFile> files = new CopyOnWriteArrayList<>();

    @Override
    public void deployPrintFile(List<PrintDeployFile> files) {
        this.files.addAll(files);
    }

    public List<PrintDeployFile> getFiles() { return files; }
}
