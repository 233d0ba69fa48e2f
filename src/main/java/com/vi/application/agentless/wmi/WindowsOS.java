/*
 * Holds the operating system details read for one Windows host, set once through the constructor.
 * It has no setters.
 */
package com.vi.application.agentless.wmi;

public class WindowsOS {

   private String OSName;// "operating system name"
   /**
    * Kept as a double so that it can be compared numerically with reference versions such as
    * WmiConstant's 6.0 and 6.2.
    */
   private double OSVersion;// "operating system version number"
   /**
    * Numeric product kind; WmiConstant defines 3 as a server that is not a domain controller.
    */
   private int productType;// "type of product operating system, workstation or server"
   private String architecture;// "information regarding the architecture of the OS: 32/64bit"   
   private String machineName;// "server name"
   private String domainName;// "domain name"

   public WindowsOS(String OSName, double OSVersion, int productType, String architecture, 
         String machineName, String domainName) {
      super();
      this.OSName = OSName;
      this.OSVersion = OSVersion;
      this.productType = productType;
      this.architecture = architecture;
      this.machineName = machineName;
      this.domainName = domainName;
   }

   public String getOSName() {
      return OSName;
   }
   
   public double getOSVersion() {
      return OSVersion;
   }

   public int getProductType() {
      return productType;
   }

   public String getMachineName() {
      return machineName;
   }

   public String getDomainName() {
      return domainName;
   }

   @Override
   public String toString() {
      // String fields are wrapped in single quotes and numeric fields are not, so a null name
      // prints as 'null' inside quotes.
      return "WindowsOS{" +
         "OSName='" + OSName + '\'' +
         ", OSVersion=" + OSVersion +
         ", productType=" + productType +
         ", architecture='" + architecture + '\'' +
         ", machineName='" + machineName + '\'' +
         ", domainName='" + domainName + '\'' +
         '}';
   }
}
