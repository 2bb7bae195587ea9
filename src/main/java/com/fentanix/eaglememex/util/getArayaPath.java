/*
 * Derives an installation directory from where the class loader found EMXProperties.class: the
 * directory of arayaserver.jar when the class comes from that jar.
 */
package com.fentanix.eaglememex.util;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class getArayaPath {

  public String determineArayaPath() {
    URL url = this.getClass().getClassLoader().getResource("com/fentanix/eaglememex/util/EMXProperties.class");
    String path = url.getPath();
    System.out.println("path=" + path);
    int index;
    index = path.indexOf("arayaserver.jar!");
    String installDirectory;
    installDirectory = path;
    System.out.println("installDirectory=" + installDirectory);
    // Outside that jar, the class file path itself is returned. Inside it, for
    // .../lib/arayaserver.jar!/... the result is .../lib/ with a trailing separator.
    if ( index != -1 )
    {
      path = path.substring( 0, index);
      URI uri = URI.create(path + "/arayaserver.jar");
      
      File f = new File(uri);
      path = f.getPath();
      index = path.indexOf("arayaserver.jar");
      path = path.substring( 0, index);
    }
    return(path);
  }
}
