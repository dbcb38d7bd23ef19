/*
 * Loads category attributes from plist assets once and overlays them onto category DTOs that
 * callers pass in. injectData starts the load on its first call through loadEmulatorData. That
 * method parses each named asset with DOM and hands the document to parseData, which walks the
 * nested dict elements and turns their key/value pairs into one attribute map per category id. The
 * results sit in static fields shared by every caller. After overlaying the attributes, injectData
 * appends any DTOs held in newDTOs to the same list.
 */
package com.lorlemex.data.service.category;

import android.content.Context;
import android.util.Log;

import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.App;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CategoryDataEmulator {

    /**
     * Asset names read in array order; a file's position among those that parse picks its target
     * map, so the first good file fills meshData and any later one newData.
     */
    final static String[] NAMES = { "MintCategory.plist" };

    /**
     * Maps a category id to its attributes, keyed by plist key name; values are Strings for text
     * entries and Booleans for flag entries. A non-null meshData also tells injectData that
     * loading already ran.
     */
    static HashMap<Long, HashMap<String, Object>> meshData, newData;

    /**
     * Extra DTOs built from newData; injectData appends them to the caller's list only when this
     * is not null.
     */
    static List<CategoryDto> newDTOs;

    static void loadEmulatorData() {

        // Both maps are replaced before any parsing, so a reload drops earlier results; meshData
        // is non-null from here on even if every file fails, so injectData will not try to load
        // again.
        meshData = new HashMap<Long, HashMap<String, Object>>();
        newData = new HashMap<Long, HashMap<String, Object>>();

        Context context = App.getInstance();
        // Counts only files that parsed, because the increment comes after parseData inside the
        // try; a failed file does not shift which map the next file fills.
        int fileIndex = 0;
        for ( String fName : NAMES ) {
            try {
                // A missing asset throws IOException, which is logged, and the loop moves on to
                // the next name.
                InputStream is = context.getResources().getAssets().open( fName );
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse( is );
                is.close();
                parseData( document, fileIndex == 0 ? meshData : newData );
                // Runs only after the second file has filled newData, since createNewCategories
                // reads that map.
                if ( fileIndex == 1 ) {
                    createNewCategories();
                }
                fileIndex++;
            } catch ( IOException e ) {
                // Each failure logs a fixed message without the exception and loading continues;
                // the target map for that file stays empty. A NumberFormatException from an id in
                // parseData is not caught here and reaches the caller of injectData.
                Log.e( "com.lorlemex.data", "Could not handle file" );
            } catch ( ParserConfigurationException e ) {
                Log.e( "com.lorlemex.data", "Could not parse XML document" );
            } catch ( SAXException e ) {
                Log.e( "com.lorlemex.data", "Could not parse XML document" );
            }
        }

    }

    private static void createNewCategories() {

        // The list is rebuilt from scratch on each call, with one DTO per id in newData and in
        // key-set order, which a HashMap does not fix.
        newDTOs = new ArrayList<CategoryDto>();
        for ( Long id : newData.keySet() ) {
            CategoryDto dto = new CategoryDto();
            dto.setId( id );
            newDTOs.add( dto );
            HashMap<String, Object> extra = newData.get( id );
            if ( extra != null ) {
                Object obj;

                obj = extra.get( "parentId" );
                if ( obj != null ) {
                    String temp = (String) obj;
                    // parentId is stored as text, so it is parsed to a long here; non-numeric text
                    // throws NumberFormatException.
                    dto.setParentId( Long.parseLong( temp ) );
                }

                obj = extra.get( "categoryName" );
                if ( obj != null ) {
                    String temp = (String) obj;
                    dto.setCategoryName( temp );
                }

                obj = extra.get( "googleCategoryName" );
                if ( obj != null ) {
                    String temp = (String) obj;
                    dto.setGooglePlacesCategory( temp );
                }

                obj = extra.get( "type" );
                if ( obj != null ) {
                    String temp = (String) obj;
                    // A type value other than expense or income leaves the DTO's type as it was.
                    if ( temp.equals( "expense" ) ) {
                        dto.setType( CategoryDto.CategoryType.EXPENSE );
                    } else if ( temp.equals( "income" ) ) {
                        dto.setType( CategoryDto.CategoryType.INCOME );
                    }
                }

                obj = extra.get( "transfer" );
                if ( obj != null ) {
                    // The casts need a Boolean under these keys; a String there would throw
                    // ClassCastException.
                    dto.setTransfer( (Boolean) obj );
                }

                Object investment = extra.get( "investment" );
                if ( investment != null ) {
                    dto.setInvestment( (Boolean) investment );
                }

                Object defaultValue = extra.get( "default" );
                if ( defaultValue != null ) {
                    dto.setDefault( (Boolean) defaultValue );
                }

                Object excludedCompletely = extra.get( "excludedCompletely" );
                if ( excludedCompletely != null ) {
                    dto.setExcludedCompletely( (Boolean) excludedCompletely );
                }

                Object excludedFromTrends = extra.get( "excludedFromTrends" );
                if ( excludedFromTrends != null ) {
                    dto.setExcludedFromTrends( (Boolean) excludedFromTrends );
                }

                Object excludedFromEverythingElseBudget = extra.get( "excludedFromEverythingElseBudget" );
                if ( excludedFromEverythingElseBudget != null ) {
                    dto.setExcludedFromEverythingElseBudget( (Boolean) excludedFromEverythingElseBudget );
                }

                Object disallowBudgetCreation = extra.get( "disallowBudgetCreation" );
                if ( disallowBudgetCreation != null ) {
                    dto.setDisallowedForBudget( (Boolean) disallowBudgetCreation );
                }
            }
        }

    }

    /**
     * Reads each dict that is not a direct child of the root plist element, pairing every key
     * element with the next element sibling as its value.
     */
    private static void parseData( Document document, HashMap<Long, HashMap<String, Object>> data ) {

        // Returns dict elements at every depth, in document order.
        NodeList nodeList = document.getElementsByTagName( "dict" );
        int length = nodeList.getLength();
        for ( int i = 0; i < length; i++ ) {
            Element dict = (Element) nodeList.item( i );
            Element parent = (Element) dict.getParentNode();
            // A dict sitting directly under plist is only a container, so it is not read as a
            // category; only dicts nested deeper are.
            if ( !parent.getTagName().equals( "plist" ) ) {
                NodeList tlist = dict.getChildNodes();
                // Holds this dict's pairs; it is stored in data only once a categoryId key is
                // seen, so a dict with no categoryId is dropped.
                HashMap<String, Object> values = new HashMap<String, Object>();

                for ( int j = 0; j < tlist.getLength(); j++ ) {

                    Node node = tlist.item( j );
                    // Whitespace text nodes between tags are not Elements and are skipped.
                    if ( node instanceof Element ) {
                        Element elem = (Element) node;
                        String tag = elem.getTagName();
                        String text = node.getTextContent();
                        // Only key elements start a pair; the inner loop moves j onto the value
                        // element, so the outer loop does not read that value again as a key.
                        if ( tag.equals( "key" ) ) {
                            // Get the next item whose isElement method returns
                            // true
                            // (really only need to check for whitespace along
                            // with isElement); take that nodes text
                            do {
                                j++;
                                node = tlist.item( j );
                            } while ( !( node instanceof Element ) );

                            elem = (Element) node;

                            // A new id stores values under it; an id already seen switches values
                            // to the earlier map, so the pairs of both dicts merge there. Pairs
                            // read earlier in the same dict stay in the discarded local map.
                            if ( text.equals( "categoryId" ) ) {
                                String temp = elem.getTextContent();
                                // Non-numeric id text throws NumberFormatException, which the
                                // catches in loadEmulatorData do not handle.
                                Long id = Long.parseLong( temp );
                                HashMap<String, Object> map = data.get( id );
                                if ( map == null ) {
                                    data.put( id, values );
                                } else {
                                    values = map;
                                }
                            } else if ( text.equals( "excludeCompletely" ) || text.equals( "excludeFromEverythingElseBudget" )
                                    || text.equals( "disallowBudgetCreation" ) || text.equals( "default" ) || text.equals( "excludeFromTrends" ) ) {
                                // A plist boolean is an empty true or false element, so its value
                                // is the tag name, not the text. YES and NO tag names are mapped
                                // as well, and any other tag name parses to false.
                                String temp = elem.getTagName();
                                if ( temp.equalsIgnoreCase( "YES" ) ) {
                                    temp = "true";
                                } else if ( temp.equalsIgnoreCase( "NO" ) ) {
                                    temp = "false";
                                }
                                values.put( text, Boolean.parseBoolean( temp ) );
                            } else if ( text.equals( "type" ) || text.equals( "parentId" ) || text.equals( "categoryName" ) || text.equals( "googlePlacesCategory" ) ) {
                                // These stay as String text; parentId is converted only when
                                // applied to a DTO.
                                values.put( text, elem.getTextContent() );
                            }
                        }
                    }
                }
            }
        }

    }

    public static void injectData( List<CategoryDto> categories ) {

        // Loads on first use; after that the cached maps are reused.
        if ( meshData == null ) {
            loadEmulatorData();
        }

        for ( CategoryDto dto : categories ) {
            // DTOs whose id has no entry are left as they are.
            HashMap<String, Object> extra = meshData.get( dto.getId() );
            if ( extra != null ) {
                Object obj;

                obj = extra.get( "parentId" );
                if ( obj != null ) {
                    String temp = (String) obj;
                    // Text from parseData is parsed here, so a non-numeric parentId throws
                    // NumberFormatException.
                    dto.setParentId( Long.parseLong( temp ) );
                }

                obj = extra.get( "googleCategoryName" );
                if ( obj != null ) {
                    String temp = (String) obj;
                    dto.setGooglePlacesCategory( temp );
                }

                obj = extra.get( "categoryName" );
                if ( obj != null ) {
                    String temp = (String) obj;
                    dto.setCategoryName( temp );
                }

                obj = extra.get( "type" );
                if ( obj != null ) {
                    String temp = (String) obj;
                    if ( temp.equals( "expense" ) ) {
                        dto.setType( CategoryDto.CategoryType.EXPENSE );
                    } else if ( temp.equals( "income" ) ) {
                        dto.setType( CategoryDto.CategoryType.INCOME );
                    }
                }

                obj = extra.get( "investment" );
                if ( obj != null ) {
                    dto.setInvestment( (Boolean) obj );
                }

                Object transfer = extra.get( "transfer" );
                if ( transfer != null ) {
                    dto.setTransfer( (Boolean) transfer );
                }

                Object defaultValue = extra.get( "default" );
                if ( defaultValue != null ) {
                    dto.setDefault( (Boolean) defaultValue );
                }

                Object excludeCompletely = extra.get( "excludeCompletely" );
                if ( excludeCompletely != null ) {
                    dto.setExcludedCompletely( (Boolean) excludeCompletely );
                }

                Object excludeFromTrends = extra.get( "excludeFromTrends" );
                if ( excludeFromTrends != null ) {
                    dto.setExcludedFromTrends( (Boolean) excludeFromTrends );
                }

                Object excludeFromEverythingElseBudget = extra.get( "excludeFromEverythingElseBudget" );
                if ( excludeFromEverythingElseBudget != null ) {
                    dto.setExcludedFromEverythingElseBudget( (Boolean) excludeFromEverythingElseBudget );
                }

                Object disallowBudgetCreation = extra.get( "disallowBudgetCreation" );
                if ( disallowBudgetCreation != null ) {
                    dto.setDisallowedForBudget( (Boolean) disallowBudgetCreation );
                }
            }
        }

        // The same DTO objects are appended on every call, so the list passed in must accept
        // additions.
        if ( newDTOs != null ) {
            categories.addAll( newDTOs );
        }

    }

}
