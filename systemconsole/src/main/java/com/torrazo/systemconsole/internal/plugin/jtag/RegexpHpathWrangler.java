package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.IHpathWrangler;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrangler for ipack modules that tries a bunch of matching
 * patterns in order, user supplied.
 * <p>
 * Takes a list of regex's and substitution patterns to try. The first regex
 * that matches the parent hpath has its substitution applied, and the result
 * is reported as the child's hpath.
 */
public class RegexpHpathWrangler implements IHpathWrangler {
    private final String[] regexReplace;

    /**
     * Arguments alternate regex, replacement, so the count must be even and non-zero.
     */
    public RegexpHpathWrangler(String... regexReplace) {
        if( regexReplace == null ){
            throw new NullPointerException();
        }
        for( String r : regexReplace ){
            if( r == null ){
                throw new NullPointerException();
            }
        }
        if( regexReplace.length == 0 || (regexReplace.length&1) != 0 ){
            throw new IllegalArgumentException();
        }
        this.regexReplace = regexReplace;
    }
    
    @Override
    public Map<IHpathWrangler.Key, String> getChildInfo(String parentHpath) {
        Map<Key, String> map = new EnumMap<Key, String>(Key.class);

        // Pairs are tried in order. The first pattern found anywhere in the parent wins; with no
        // match the map stays empty.
        for( int i=0; i<regexReplace.length; i+=2 ){
            String regex = regexReplace[i];
            Pattern p = Pattern.compile(regex);
            Matcher matcher = p.matcher(parentHpath);
            if( matcher.find() ){
                String replace = regexReplace[i+1];
                // Replaces every match in the parent hpath, not only the first.
                String result = matcher.replaceAll(replace);
                map.put(Key.HPATH, result);
                // Stop & Short circuit if we've got a good match
                break;
            }
        }
        return map;
    }
}
