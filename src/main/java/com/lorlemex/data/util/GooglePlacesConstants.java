/*
 * Translates place-type strings into the app's own spending-category names, and offers a debug
 * dump of that translation. A static block fills google2MintMap once, when the class is loaded,
 * with one entry per place-type constant declared above it. getMintCategory reads the map and
 * falls back to kUncategorized_Category for anything not listed. listGoogleMapping joins the same
 * map against the categories held by CategoryDao, resolves each entry to a category id, sorts by
 * that id and logs one line per entry. The map is static and shared by both methods, and nothing
 * shown here changes it after loading.
 */
package com.lorlemex.data.util;

import android.util.Log;

import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GooglePlacesConstants {
	/**
	 * Each constant is the exact lower-case, underscore-separated key used for lookups. HashMap
	 * matching is case-sensitive, so a type spelled any other way, such as "Cafe", misses the map
	 * and falls back to Uncategorized.
	 */
	static final String kAccount_GoogleCategory = "accounting";
	static final String kAirport_GoogleCategory = "airport";
	static final String kAmusementPark_GoogleCategory = "amusement_park";
	static final String kAquarium_GoogleCategory = "aquarium";
	static final String kArtGallery_GoogleCategory = "art_gallery";
	static final String kATM_GoogleCategory = "atm";
	static final String kBakery_GoogleCategory = "bakery";
	static final String kBank_GoogleCategory = "bank";
	static final String kBar_GoogleCategory = "bar";
	static final String kBeautySalon_GoogleCategory = "beauty_salon";
	static final String kBicycleStore_GoogleCategory = "bicycle_store";
	static final String kBookStore_GoogleCategory = "book_store";
	static final String kBowlingAlley_GoogleCategory = "bowling_alley";
	static final String kBusStation_GoogleCategory = "bus_station";
	static final String kCafe_GoogleCategory = "cafe";
	static final String kCampground_GoogleCategory = "campground";
	static final String kCarDealer_GoogleCategory = "car_dealer";
	static final String kCarRental_GoogleCategory = "car_rental";
	static final String kCarRepair_GoogleCategory = "car_repair";
	static final String kCarWash_GoogleCategory = "car_wash";
	static final String kCasino_GoogleCategory = "casino";
	static final String kCemetery_GoogleCategory = "cemetery";
	static final String kChurch_GoogleCategory = "church";
	static final String kCityHall_GoogleCategory = "city_hall";
	static final String kClothingStore_GoogleCategory = "clothing_store";
	static final String kConvenienceStore_GoogleCategory = "convenience_store";
	static final String kCourthouse_GoogleCategory = "courthouse";
	static final String kDentist_GoogleCategory = "dentist";
	static final String kDepartmentStore_GoogleCategory = "department_store";
	static final String kDoctor_GoogleCategory = "doctor";
	static final String kElectrician_GoogleCategory = "electrician";
	static final String kElectronicsStore_GoogleCategory = "electronics_store";
	static final String kEmbassy_GoogleCategory = "embassy";
	static final String kEstablishment_GoogleCategory = "establishment";
	static final String kFinance_GoogleCategory = "finance";
	static final String kFireStation_GoogleCategory = "fire_station";
	static final String kFlorist_GoogleCategory = "florist";
	static final String kFood_GoogleCategory = "food";
	static final String kFuneralHome_GoogleCategory = "funeral_home";
	static final String kFurnitureStore_GoogleCategory = "furniture_store";
	static final String kGasStation_GoogleCategory = "gas_station";
	static final String kGeneralContractor_GoogleCategory = "general_contractor";
	static final String kGeocode_GoogleCategory = "geocode";
	static final String kGroceryOrSupermarket_GoogleCategory = "grocery_or_supermarket";
	static final String kGym_GoogleCategory = "gym";
	static final String kHairCare_GoogleCategory = "hair_care";
	static final String kHardwareStore_GoogleCategory = "hardware_store";
	static final String kHealth_GoogleCategory = "health";
	static final String kHinduTemple_GoogleCategory = "hindu_temple";
	static final String kHomeGoodsStore_GoogleCategory = "home_goods_store";
	static final String kHospital_GoogleCategory = "hospital";
	static final String kInsuranceAgency_GoogleCategory = "insurance_agency";
	static final String kJewelryStore_GoogleCategory = "jewelry_store";
	static final String kLaundry_GoogleCategory = "laundry";
	static final String kLawyer_GoogleCategory = "lawyer";
	static final String kLibrary_GoogleCategory = "library";
	static final String kLiquorStore_GoogleCategory = "liquor_store";
	static final String kLocalGovernmentOffice_GoogleCategory = "local_government_office";
	static final String kLocksmith_GoogleCategory = "locksmith";
	static final String kLodging_GoogleCategory = "lodging";
	static final String kMealDelivery_GoogleCategory = "meal_delivery";
	static final String kMealTakeaway_GoogleCategory = "meal_takeaway";
	static final String kMosque_GoogleCategory = "mosque";
	static final String kMovieRental_GoogleCategory = "movie_rental";
	static final String kMovieTheater_GoogleCategory = "movie_theater";
	static final String kMovingCompany_GoogleCategory = "moving_company";
	static final String kMuseum_GoogleCategory = "museum";
	static final String kNightClub_GoogleCategory = "night_club";
	static final String kPainter_GoogleCategory = "painter";
	static final String kPark_GoogleCategory = "park";
	static final String kParking_GoogleCategory = "parking";
	static final String kPetStore_GoogleCategory = "pet_store";
	static final String kPharmacy_GoogleCategory = "pharmacy";
	static final String kPhysiotherapist_GoogleCategory = "physiotherapist";
	static final String kPlaceOfWorship_GoogleCategory = "place_of_worship";
	static final String kPlumber_GoogleCategory = "plumber";
	static final String kPolice_GoogleCategory = "police";
	static final String kPostOffice_GoogleCategory = "post_office";
	static final String kRealEstateAgency_GoogleCategory = "real_estate_agency";
	static final String kRestaurant_GoogleCategory = "restaurant";
	static final String kRoofingContractor_GoogleCategory = "roofing_contractor";
	static final String kRVPark_GoogleCategory = "rv_park";
	static final String kSchool_GoogleCategory = "school";
	static final String kShoeStore_GoogleCategory = "shoe_store";
	static final String kShoppingMall_GoogleCategory = "shopping_mall";
	static final String kSpa_GoogleCategory = "spa";
	static final String kStadium_GoogleCategory = "stadium";
	static final String kStorage_GoogleCategory = "storage";
	static final String kStore_GoogleCategory = "store";
	static final String kSubwayStation_GoogleCategory = "subway_station";
	static final String kSynagogue_GoogleCategory = "synagogue";
	static final String kTaxiStand_GoogleCategory = "taxi_stand";
	static final String kTrainStation_GoogleCategory = "train_station";
	static final String kTravelAgency_GoogleCategory = "travel_agency";
	static final String kUniversity_GoogleCategory = "university";
	static final String kVeterinaryCare_GoogleCategory = "veterinary_care";
	static final String kZoo_GoogleCategory = "zoo";
	
	/**
	 * Returned by getMintCategory for unknown keys. It matches the label listGoogleMapping uses
	 * when no stored category matches, and many map entries below also use it as a literal value.
	 */
	static final String kUncategorized_Category = "Uncategorized";

	/**
	 * Keys are the place-type constants and values are category display names. Many keys share one
	 * value: "car_dealer", "car_rental", "car_repair" and "car_wash" all give "Auto & Transport",
	 * so the mapping cannot be inverted to a single key. Entries whose value is "Uncategorized"
	 * give the same getMintCategory result as absent keys, yet listGoogleMapping still looks them
	 * up by that name.
	 */
	static HashMap<String, String> google2MintMap = new HashMap<String, String>();
	static {
		google2MintMap.put(kAccount_GoogleCategory, "Financial");
		google2MintMap.put(kAirport_GoogleCategory, "Travel");
		google2MintMap.put(kAmusementPark_GoogleCategory, "Amusement");
		google2MintMap.put(kAquarium_GoogleCategory, "Amusement");
		google2MintMap.put(kArtGallery_GoogleCategory, "Arts");
		google2MintMap.put(kATM_GoogleCategory, "Cash & ATM");
		google2MintMap.put(kBakery_GoogleCategory, "Food & Dining");
		google2MintMap.put(kBank_GoogleCategory, "Cash & ATM");
		google2MintMap.put(kBar_GoogleCategory, "Alcohol & Bars");
		google2MintMap.put(kBeautySalon_GoogleCategory, "Hair");
		google2MintMap.put(kBicycleStore_GoogleCategory, "Health & Fitness");
		google2MintMap.put(kBookStore_GoogleCategory, "Books & Supplies");
		google2MintMap.put(kBowlingAlley_GoogleCategory, "Entertainment");
		google2MintMap.put(kBusStation_GoogleCategory, "Auto & Transport");
		google2MintMap.put(kCafe_GoogleCategory, "Coffee Shops");
		google2MintMap.put(kCampground_GoogleCategory, "Uncategorized");
		google2MintMap.put(kCarDealer_GoogleCategory, "Auto & Transport");
		google2MintMap.put(kCarRental_GoogleCategory, "Auto & Transport");
		google2MintMap.put(kCarRepair_GoogleCategory, "Auto & Transport");
		google2MintMap.put(kCarWash_GoogleCategory, "Auto & Transport");
		google2MintMap.put(kCasino_GoogleCategory, "Entertainment");
		google2MintMap.put(kCemetery_GoogleCategory, "Uncategorized");
		google2MintMap.put(kChurch_GoogleCategory, "Charity");
		google2MintMap.put(kCityHall_GoogleCategory, "Uncategorized");
		google2MintMap.put(kClothingStore_GoogleCategory, "Clothing");
		google2MintMap.put(kConvenienceStore_GoogleCategory, "Shopping");
		google2MintMap.put(kCourthouse_GoogleCategory, "Uncategorized");
		google2MintMap.put(kDentist_GoogleCategory, "Dentist");
		google2MintMap.put(kDepartmentStore_GoogleCategory, "Shopping");
		google2MintMap.put(kDoctor_GoogleCategory, "Doctor");
		google2MintMap.put(kElectrician_GoogleCategory, "Utilities");
		google2MintMap.put(kElectronicsStore_GoogleCategory, "Electronics & Software");
		google2MintMap.put(kEmbassy_GoogleCategory, "Uncategorized");
		google2MintMap.put(kEstablishment_GoogleCategory, "Uncategorized");
		google2MintMap.put(kFinance_GoogleCategory, "Financial");
		google2MintMap.put(kFireStation_GoogleCategory, "Uncategorized");
		google2MintMap.put(kFlorist_GoogleCategory, "Gifts & Donations");
		google2MintMap.put(kFood_GoogleCategory, "Food & Dining");
		google2MintMap.put(kFuneralHome_GoogleCategory, "Uncategorized");
		google2MintMap.put(kFurnitureStore_GoogleCategory, "Furnishings");
		google2MintMap.put(kGasStation_GoogleCategory, "Gas & Fuel");
		google2MintMap.put(kGeneralContractor_GoogleCategory, "Home Services");
		google2MintMap.put(kGeocode_GoogleCategory, "Uncategorized");
		google2MintMap.put(kGroceryOrSupermarket_GoogleCategory, "Groceries");
		google2MintMap.put(kGym_GoogleCategory, "Gym");
		google2MintMap.put(kHairCare_GoogleCategory, "Hair");
		google2MintMap.put(kHardwareStore_GoogleCategory, "Home Supplies");
		google2MintMap.put(kHealth_GoogleCategory, "Health & Fitness");
		google2MintMap.put(kHinduTemple_GoogleCategory, "Uncategorized");
		google2MintMap.put(kHomeGoodsStore_GoogleCategory, "Home Supplies");
		google2MintMap.put(kHospital_GoogleCategory, "Health & Fitness");
		google2MintMap.put(kInsuranceAgency_GoogleCategory, "Uncategorized");
		google2MintMap.put(kJewelryStore_GoogleCategory, "Gifts & Donations");
		google2MintMap.put(kLaundry_GoogleCategory, "Laundry");
		google2MintMap.put(kLawyer_GoogleCategory, "Legal");
		google2MintMap.put(kLibrary_GoogleCategory, "Books");
		google2MintMap.put(kLiquorStore_GoogleCategory, "Food & Dining");
		google2MintMap.put(kLocalGovernmentOffice_GoogleCategory, "Uncategorized");
		google2MintMap.put(kLocksmith_GoogleCategory, "Home Services");
		google2MintMap.put(kLodging_GoogleCategory, "Hotel");
		google2MintMap.put(kMealDelivery_GoogleCategory, "Fast Food");
		google2MintMap.put(kMealTakeaway_GoogleCategory, "Fast Food");
		google2MintMap.put(kMosque_GoogleCategory, "Uncategorized");
		google2MintMap.put(kMovieRental_GoogleCategory, "Movies & DVDs");
		google2MintMap.put(kMovieTheater_GoogleCategory, "Movies & DVDs");
		google2MintMap.put(kMovingCompany_GoogleCategory, "Home Services");
		google2MintMap.put(kMuseum_GoogleCategory, "Entertainment");
		google2MintMap.put(kNightClub_GoogleCategory, "Entertainment");
		google2MintMap.put(kPainter_GoogleCategory, "Home Services");
		google2MintMap.put(kPark_GoogleCategory, "Uncategorized");
		google2MintMap.put(kParking_GoogleCategory, "Parking");
		google2MintMap.put(kPetStore_GoogleCategory, "Pet Food & Supplies");
		google2MintMap.put(kPharmacy_GoogleCategory, "Pharmacy");
		google2MintMap.put(kPhysiotherapist_GoogleCategory, "Health & Fitness");
		google2MintMap.put(kPlaceOfWorship_GoogleCategory, "Uncategorized");
		google2MintMap.put(kPlumber_GoogleCategory, "Home Services");
		google2MintMap.put(kPolice_GoogleCategory, "Uncategorized");
		google2MintMap.put(kPostOffice_GoogleCategory, "Shipping");
		google2MintMap.put(kRealEstateAgency_GoogleCategory, "Uncategorized");
		google2MintMap.put(kRestaurant_GoogleCategory, "Restaurants");
		google2MintMap.put(kRoofingContractor_GoogleCategory, "Home Services");
		google2MintMap.put(kRVPark_GoogleCategory, "Home Services");
		google2MintMap.put(kSchool_GoogleCategory, "Education");
		google2MintMap.put(kShoeStore_GoogleCategory, "Shopping");
		google2MintMap.put(kShoppingMall_GoogleCategory, "Shopping");
		google2MintMap.put(kSpa_GoogleCategory, "Spa & Massage");
		google2MintMap.put(kStadium_GoogleCategory, "Entertainment");
		google2MintMap.put(kStorage_GoogleCategory, "Home Services");
		google2MintMap.put(kStore_GoogleCategory, "Shopping");
		google2MintMap.put(kSubwayStation_GoogleCategory, "Public Transportation");
		google2MintMap.put(kSynagogue_GoogleCategory, "Uncategorized");
		google2MintMap.put(kTaxiStand_GoogleCategory, "Public Transportation");
		google2MintMap.put(kTrainStation_GoogleCategory, "Public Transportation");
		google2MintMap.put(kTravelAgency_GoogleCategory, "Travel");
		google2MintMap.put(kUniversity_GoogleCategory, "Education");
		google2MintMap.put(kVeterinaryCare_GoogleCategory, "Veterinary");
		google2MintMap.put(kZoo_GoogleCategory, "Entertainment");
	}


	/**
	 * Looks the key up in google2MintMap. For example, "cafe" gives "Coffee Shops", while "cafes"
	 * or a null argument (HashMap accepts a null key and finds none here) gives "Uncategorized".
	 * The result is a display name, not a category id, so callers still have to resolve it against
	 * stored categories.
	 */
	public static String getMintCategory(String googlePlacesCategory) {
		if (google2MintMap.containsKey(googlePlacesCategory)) {
			return google2MintMap.get(googlePlacesCategory);
		}
		return kUncategorized_Category;
	}
	
	
	/**
	 * Debug helper with no return value. For every map entry it finds the stored category whose
	 * name matches the mapped name ignoring case, then logs the entries grouped by category id. It
	 * reads all categories and the default category through CategoryDao, so it depends on that DAO
	 * being ready.
	 */
	public static void listGoogleMapping() {
		Set<String> keys = google2MintMap.keySet();
		
		CategoryDao catDao = CategoryDao.getInstance();
		List<CategoryDto> categories = catDao.getAllDtos();

		
		// Local record that pairs one place-type key with its resolved category id and the name
		// that will be printed.
		class GM {
			String googleName;
			long mintCategory;
			String mintName;
		}
		
		List<GM> list = new ArrayList<GM>();
		
		// Iteration follows HashMap order, which is unspecified; only the later sort by id gives
		// the output a defined order.
		for(String key: keys) {
			String mintName = google2MintMap.get(key); 
			
			CategoryDto temp = null;
			boolean found = false;
			// Linear search that stops at the first case-insensitive name match, so if two stored
			// categories differ only by case, whichever getAllDtos returns first wins. For
			// example, a stored "coffee shops" with id 7 would match "Coffee Shops", and its
			// stored spelling is what gets logged.
			for(CategoryDto dto: categories) {
				if (dto.getCategoryName().equalsIgnoreCase(mintName)) {
					found = true;
					temp = dto;
					break;
				}
			}
			
			GM gm = new GM();
			// The default category is fetched on every pass, and its id stands in for every
			// unmatched name. If "museum" maps to "Entertainment" and no "Entertainment" category
			// is stored, "museum" is logged under the default id with the label Uncategorized.
			CategoryDto defCategory = catDao.getDefault();
			if (found) {
				gm.googleName = key;
				gm.mintCategory = temp.getId();
				gm.mintName = temp.getCategoryName();
			} else {
				gm.googleName = key;
				gm.mintCategory = defCategory.getId();
				gm.mintName = "Uncategorized";
			} 
			
			list.add(gm);
		}
		
		
		
		// Orders by category id ascending. It compares the two longs directly instead of
		// subtracting them, because a subtraction could overflow or lose bits when narrowed to
		// int.
		class GMComparator implements Comparator<GM> {
			@Override
			public int compare(GM lhs, GM rhs) {
				return (lhs.mintCategory < rhs.mintCategory ? -1 : (lhs.mintCategory == rhs.mintCategory ? 0 : 1));
			}
		}
		
		// Collections.sort is stable, so keys that resolve to the same id keep their HashMap order
		// relative to each other.
		Collections.sort(list, new GMComparator());
		
		for (GM gm : list) {
			// Prints one line per key in the form ID:<id> <place type>[<name>], then a single
			// separator line after all entries.
			Log.d("11111", "ID:"+gm.mintCategory+" "+gm.googleName + "[" +gm.mintName + "]");
		}
		Log.d("11111", "-------------");
		
	}
	
}
