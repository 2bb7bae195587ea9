/*
 * Pairs a prefix name with a URI: Element uses the name as prefix in getAttribute, and the URI in
 * getAttributeValue and setAttribute.
 */
package com.fentanix.xml;

/**
 * It represents an element's namespace.
 */
public class Namespace {

    private String URI;
    private String name;

    public Namespace(String aName, String anURI){
        this.name = aName;
        this.URI = anURI;
    }

    public String getURI(){
        return this.URI;
    }

    public String getName(){
        return this.name;
    }

    public String toString(){
        return "[ " +this.name+" , " + this.URI + " ]";
    }

}
