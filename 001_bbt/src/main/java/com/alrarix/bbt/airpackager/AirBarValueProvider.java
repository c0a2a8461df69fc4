/*
 * Supplies the values for a BAR package from a parsed AIR application descriptor, overriding the
 * inherited provider so that name, version, id, orientation, description and locales come from the
 * AIR file. The icon and the package locales also consult the inherited qnxDescriptor.
 * setAirDescriptorFile must run before any getter, because each getter dereferences airDescriptor
 * and the no-argument constructor leaves it unset. The platform version comes from the base class
 * when it is non-empty; otherwise it is mapped from the forced or declared AIR runtime version.
 */
package com.alrarix.bbt.airpackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;
import com.alrarix.bbt.xml.AppDescriptorXml;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.SAXException;

public class AirBarValueProvider extends BbtBarValueProvider {

	private AppDescriptorXml airDescriptor;
	private File airFile;

	public AirBarValueProvider(File airDescriptor,File appDescriptor) throws SAXException, IOException{
		super(appDescriptor);
		setAirDescriptorFile(airDescriptor);
	}
	public AirBarValueProvider(){
		super();
	}
	public void setAirDescriptorFile(File descriptor) throws SAXException, IOException{
		airDescriptor=new AppDescriptorXml(descriptor);
		// Kept so callers can recover the path through getAirXmlDescriptorFile, which the parsed
		// object does not expose here.
		airFile=descriptor;
	}
	
	public File getAirXmlDescriptorFile(){
		return airFile;
	}
	
	@Override
	public String getName(){
		return airDescriptor.getName();
	}
	
	@Override
	public String getVersion(){
		return airDescriptor.getVersion();
	}
	
	@Override
	public String getApplicationId(){
		// The id is trimmed so that whitespace around the text in the descriptor does not end up
		// in the package id.
		return airDescriptor.getApplicationId().trim();
	}
	
	@Override
	public String getOrientation(){
		return airDescriptor.getOrientation();
	}
	
	@Override
	public Locale getLanguageLocale(){
		return airDescriptor.getLanguageLocale();
	}

	@Override
	public void setLanguageLocale(Locale locale){
		airDescriptor.setLanguageLocale(locale);
		// Both descriptors get the locale so that values read from either one resolve against the
		// same language.
		qnxDescriptor.setLanguageLocale(locale);
	}
	
	/*
	 * The icon from the QNX descriptor takes precedence over the AIR descriptor icon
	 */
	@Override
	public String getIcon(int size){
		String qnxIcon=qnxDescriptor.getIcon();
		if (qnxIcon!=null)
			return qnxIcon;
		// The size argument only affects this AIR lookup; a QNX icon is returned whatever size is
		// asked for.
		return airDescriptor.getIcon(size);
	}
	
	@Override
	public String getDescription(){
		return airDescriptor.getDescription();
	}
	
	@Override
	public Set getUsedLocales(){
		return airDescriptor.getUsedLocales();
	}
	@Override
	public Set<Locale> getPackageLocales(){
		Set<Locale> s=airDescriptor.getUsedLocales();
		// The result is the union of the AIR descriptor's locales and the package locales of the
		// QNX descriptor.
		s.addAll(qnxDescriptor.getPackageLocales());
		return s;
	}
	
	@Override
	public String getEntryPointPath(){
		return airDescriptor.getDescriptorFile();
	}

    @Override
    public String getAssetsFolder(){
        return "air/";
    }

	@Override
	public String getEntryPointType(){
		if (isDebug()) return "Qnx/AirDebug";
		return "Qnx/Air";
	}
	
	@Override
	public String getPlatformVersion(){
		String barv=super.getPlatformVersion();
		
		// A non-empty value from the base class wins and is returned trimmed, so the AIR version
		// mapping below is only a fallback.
		if (barv!= null && barv.length()>0) return barv.trim();

        String airV=airVersion;
        // A version forced through setAirVersion takes precedence over the one read from the AIR
        // descriptor.
        if (airV==null)
			airV=airDescriptor.getAirVersion();
        
        if (airV.matches("2\\.[0-5]")||airV.matches("1\\.[0-9]"))
        			return "1.0.0.0";

        if (airV.matches("2\\.[6-9]"))
        			return "1.0.6.0";

        if (airV.matches("3\\.[0-1]"))
        			return "1.0.8.0";
        
        return null;
	}
	/**
	 * Null unless setAirVersion was called, in which case getPlatformVersion uses it instead of
	 * the descriptor's version.
	 */
	private String airVersion=null;
	public void setAirVersion(String airVersion){

		this.airVersion=airVersion;
		
	}
	
}
