/*
 * Holds typed references to the views of the shop screen layout, so the rest of the program can
 * reach them without doing its own lookups. Callers get an instance from inflate, which builds the
 * tree from R.layout.activity_shop and then binds it, or from bind, which takes a tree that
 * already exists. bind looks up each child view by id in a fixed order and calls the private
 * constructor only once all of them are found. If one is absent it throws instead of returning a
 * partly filled object. After that the public final fields and getRoot give direct access, and
 * nothing in the class changes them.
 */
package com.example.wasomipos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.wasomipos.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Implements ViewBinding, whose one required method is getRoot. The class is final and its
 * constructor private, so bind is the single place where instances are made and checked.
 */
public final class ActivityShopBinding implements ViewBinding {
  /**
   * The top of the bound tree. It is private and handed out only through getRoot, and it is typed
   * as ConstraintLayout because bind casts the root to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView accBalance;

  /**
   * An EditText, so its current content is read through getText when it is needed; this class
   * keeps no copy of the text.
   */
  @NonNull
  public final EditText accPin;

  @NonNull
  public final ImageView addProductStock;

  @NonNull
  public final ImageView addToCart;

  @NonNull
  public final TextView admNo;

  @NonNull
  public final TextView amtError;

  @NonNull
  public final Button billAgain;

  @NonNull
  public final LinearLayout billBox;

  /**
   * Typed as CircleImageView from the de.hdodenhof library. bind assigns the found view straight
   * to this type, so the view under this id must be that widget class or a subclass of it.
   */
  @NonNull
  public final CircleImageView billStudentPhoto;

  @NonNull
  public final ImageView cancelOrder;

  @NonNull
  public final RelativeLayout cartBox;

  /**
   * A RecyclerView shows no rows until an adapter is set on it. The binding only hands over the
   * reference and configures nothing itself.
   */
  @NonNull
  public final RecyclerView cartItemsList;

  @NonNull
  public final TextView cartProductName;

  @NonNull
  public final ImageView cartProductPhoto;

  @NonNull
  public final EditText cartProductQty;

  @NonNull
  public final RecyclerView catalogueCategories;

  @NonNull
  public final RecyclerView catalogueProducts;

  @NonNull
  public final ImageView catalogueSwitcher;

  @NonNull
  public final LinearLayout catalogueView;

  @NonNull
  public final ImageView closeCarBox;

  @NonNull
  public final ImageView closePaymentPopUp;

  @NonNull
  public final ImageView closeZoomedImage;

  @NonNull
  public final Button completeTransaction;

  @NonNull
  public final ProgressBar completeTransactionWait;

  @NonNull
  public final LinearLayout customerAccount;

  @NonNull
  public final ImageView deductProductStock;

  @NonNull
  public final TextView guestName;

  @NonNull
  public final Button nextStudent;

  @NonNull
  public final TextView orderAmountToPay;

  @NonNull
  public final TextView orderAmt;

  @NonNull
  public final LinearLayout orderDetails;

  @NonNull
  public final TextView orderItemsCount;

  @NonNull
  public final TextView orderNumber;

  @NonNull
  public final RelativeLayout orderPaymentOptions;

  @NonNull
  public final Button payBill;

  /**
   * The four payment RadioButtons and the two RadioGroups are separate fields. Which group holds
   * which button is fixed by the layout, not by this class, so checked state must be read from the
   * buttons or groups themselves.
   */
  @NonNull
  public final RadioButton paymentDpt;

  @NonNull
  public final RadioButton paymentMpesa;

  @NonNull
  public final RadioButton paymentOverdraft;

  @NonNull
  public final RadioButton paymentWasomi;

  @NonNull
  public final TextView pinError;

  @NonNull
  public final TextView postError;

  @NonNull
  public final Button printReceipt;

  @NonNull
  public final ProgressBar processingBar;

  @NonNull
  public final LinearLayout processingBox;

  @NonNull
  public final TextView productPrice;

  @NonNull
  public final RadioGroup radioGroup1;

  @NonNull
  public final RadioGroup radioGroup2;

  /**
   * This class adds nothing to this container. Whatever it shows is placed there by other code
   * after binding.
   */
  @NonNull
  public final FrameLayout scannerContainer;

  @NonNull
  public final EditText shoppingAmt;

  @NonNull
  public final TextView studentClass;

  @NonNull
  public final TextView studentName;

  @NonNull
  public final LinearLayout successBox;

  @NonNull
  public final TextView successMessage;

  @NonNull
  public final TextView tapCardMessage;

  @NonNull
  public final TextView textView12;

  @NonNull
  public final TextView transactionNote;

  /**
   * Declared as a plain View, so only View methods are available here without a cast.
   */
  @NonNull
  public final View view3;

  @NonNull
  public final LinearLayout wasomiPayPin;

  @NonNull
  public final RelativeLayout zoomedImageViewer;

  @NonNull
  public final TextView zoomedStudentAdmn;

  @NonNull
  public final TextView zoomedStudentClass;

  @NonNull
  public final TextView zoomedStudentName;

  @NonNull
  public final ImageView zoomedStudentPhoto;

  /**
   * Takes every reference already resolved and stores it without checks of its own. It relies on
   * bind to have ruled out nulls, which is why it is private.
   */
  private ActivityShopBinding(@NonNull ConstraintLayout rootView, @NonNull TextView accBalance,
      @NonNull EditText accPin, @NonNull ImageView addProductStock, @NonNull ImageView addToCart,
      @NonNull TextView admNo, @NonNull TextView amtError, @NonNull Button billAgain,
      @NonNull LinearLayout billBox, @NonNull CircleImageView billStudentPhoto,
      @NonNull ImageView cancelOrder, @NonNull RelativeLayout cartBox,
      @NonNull RecyclerView cartItemsList, @NonNull TextView cartProductName,
      @NonNull ImageView cartProductPhoto, @NonNull EditText cartProductQty,
      @NonNull RecyclerView catalogueCategories, @NonNull RecyclerView catalogueProducts,
      @NonNull ImageView catalogueSwitcher, @NonNull LinearLayout catalogueView,
      @NonNull ImageView closeCarBox, @NonNull ImageView closePaymentPopUp,
      @NonNull ImageView closeZoomedImage, @NonNull Button completeTransaction,
      @NonNull ProgressBar completeTransactionWait, @NonNull LinearLayout customerAccount,
      @NonNull ImageView deductProductStock, @NonNull TextView guestName,
      @NonNull Button nextStudent, @NonNull TextView orderAmountToPay, @NonNull TextView orderAmt,
      @NonNull LinearLayout orderDetails, @NonNull TextView orderItemsCount,
      @NonNull TextView orderNumber, @NonNull RelativeLayout orderPaymentOptions,
      @NonNull Button payBill, @NonNull RadioButton paymentDpt, @NonNull RadioButton paymentMpesa,
      @NonNull RadioButton paymentOverdraft, @NonNull RadioButton paymentWasomi,
      @NonNull TextView pinError, @NonNull TextView postError, @NonNull Button printReceipt,
      @NonNull ProgressBar processingBar, @NonNull LinearLayout processingBox,
      @NonNull TextView productPrice, @NonNull RadioGroup radioGroup1,
      @NonNull RadioGroup radioGroup2, @NonNull FrameLayout scannerContainer,
      @NonNull EditText shoppingAmt, @NonNull TextView studentClass, @NonNull TextView studentName,
      @NonNull LinearLayout successBox, @NonNull TextView successMessage,
      @NonNull TextView tapCardMessage, @NonNull TextView textView12,
      @NonNull TextView transactionNote, @NonNull View view3, @NonNull LinearLayout wasomiPayPin,
      @NonNull RelativeLayout zoomedImageViewer, @NonNull TextView zoomedStudentAdmn,
      @NonNull TextView zoomedStudentClass, @NonNull TextView zoomedStudentName,
      @NonNull ImageView zoomedStudentPhoto) {
    // These are plain field stores; no view is touched, so creating the binding has no visible
    // effect on the tree.
    this.rootView = rootView;
    this.accBalance = accBalance;
    this.accPin = accPin;
    this.addProductStock = addProductStock;
    this.addToCart = addToCart;
    this.admNo = admNo;
    this.amtError = amtError;
    this.billAgain = billAgain;
    this.billBox = billBox;
    this.billStudentPhoto = billStudentPhoto;
    this.cancelOrder = cancelOrder;
    this.cartBox = cartBox;
    this.cartItemsList = cartItemsList;
    this.cartProductName = cartProductName;
    this.cartProductPhoto = cartProductPhoto;
    this.cartProductQty = cartProductQty;
    this.catalogueCategories = catalogueCategories;
    this.catalogueProducts = catalogueProducts;
    this.catalogueSwitcher = catalogueSwitcher;
    this.catalogueView = catalogueView;
    this.closeCarBox = closeCarBox;
    this.closePaymentPopUp = closePaymentPopUp;
    this.closeZoomedImage = closeZoomedImage;
    this.completeTransaction = completeTransaction;
    this.completeTransactionWait = completeTransactionWait;
    this.customerAccount = customerAccount;
    this.deductProductStock = deductProductStock;
    this.guestName = guestName;
    this.nextStudent = nextStudent;
    this.orderAmountToPay = orderAmountToPay;
    this.orderAmt = orderAmt;
    this.orderDetails = orderDetails;
    this.orderItemsCount = orderItemsCount;
    this.orderNumber = orderNumber;
    this.orderPaymentOptions = orderPaymentOptions;
    this.payBill = payBill;
    this.paymentDpt = paymentDpt;
    this.paymentMpesa = paymentMpesa;
    this.paymentOverdraft = paymentOverdraft;
    this.paymentWasomi = paymentWasomi;
    this.pinError = pinError;
    this.postError = postError;
    this.printReceipt = printReceipt;
    this.processingBar = processingBar;
    this.processingBox = processingBox;
    this.productPrice = productPrice;
    this.radioGroup1 = radioGroup1;
    this.radioGroup2 = radioGroup2;
    this.scannerContainer = scannerContainer;
    this.shoppingAmt = shoppingAmt;
    this.studentClass = studentClass;
    this.studentName = studentName;
    this.successBox = successBox;
    this.successMessage = successMessage;
    this.tapCardMessage = tapCardMessage;
    this.textView12 = textView12;
    this.transactionNote = transactionNote;
    this.view3 = view3;
    this.wasomiPayPin = wasomiPayPin;
    this.zoomedImageViewer = zoomedImageViewer;
    this.zoomedStudentAdmn = zoomedStudentAdmn;
    this.zoomedStudentClass = zoomedStudentClass;
    this.zoomedStudentName = zoomedStudentName;
    this.zoomedStudentPhoto = zoomedStudentPhoto;
  }

  /**
   * Narrows the ViewBinding return type from View to ConstraintLayout, so callers can use
   * ConstraintLayout methods on the root without a cast. It returns the same object bind received.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShopBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from. The
    // layout_width and layout_height attributes on the root element are therefore not applied
    // until some parent later gives the root params of its own.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates and binds in one step. attachToParent decides whether the new root is also added to
   * parent.
   */
  @NonNull
  public static ActivityShopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so the inflater uses parent only to create matching
    // layout params for the root. Attaching happens below through addView, which keeps the
    // inflater's return value as the new root and not parent.
    View root = inflater.inflate(R.layout.activity_shop, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      // The views join the parent's hierarchy before bind runs. bind searches from the new root
      // downward, so attaching does not change what it finds.
      parent.addView(root);
    }
    // bind receives the inflated root, not parent. The id lookups therefore stay inside this
    // layout even when parent holds other views with the same ids.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a ConstraintLayout containing all the ids below,
   * including a tree inflated elsewhere. Lookups run in a fixed sequence, and the first failure
   * stops the rest.
   */
  @NonNull
  public static ActivityShopBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block lets every failed lookup jump with one break to the shared error code
    // after the block, while id still holds the id that failed. A full pass never leaves the block
    // normally, because it returns from inside.
    missingId: {
      // Setting id before each search keeps it in step with the view being sought, so the error
      // message names the right view. Example: if accBalance and accPin are found but
      // add_product_stock is not, id equals R.id.add_product_stock at the break, and that is the
      // id reported.
      id = R.id.accBalance;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when nothing matches. Its generic result is assigned unchecked,
      // so a view of another class under this id fails here with ClassCastException rather than
      // counting as missing.
      TextView accBalance = ViewBindings.findChildViewById(rootView, id);
      if (accBalance == null) {
        break missingId;
      }

      id = R.id.accPin;
      EditText accPin = ViewBindings.findChildViewById(rootView, id);
      if (accPin == null) {
        break missingId;
      }

      id = R.id.add_product_stock;
      ImageView addProductStock = ViewBindings.findChildViewById(rootView, id);
      if (addProductStock == null) {
        break missingId;
      }

      id = R.id.add_to_cart;
      ImageView addToCart = ViewBindings.findChildViewById(rootView, id);
      if (addToCart == null) {
        break missingId;
      }

      id = R.id.admNo;
      TextView admNo = ViewBindings.findChildViewById(rootView, id);
      if (admNo == null) {
        break missingId;
      }

      id = R.id.amtError;
      TextView amtError = ViewBindings.findChildViewById(rootView, id);
      if (amtError == null) {
        break missingId;
      }

      id = R.id.billAgain;
      Button billAgain = ViewBindings.findChildViewById(rootView, id);
      if (billAgain == null) {
        break missingId;
      }

      id = R.id.billBox;
      LinearLayout billBox = ViewBindings.findChildViewById(rootView, id);
      if (billBox == null) {
        break missingId;
      }

      // The view found here must be a CircleImageView to match the field type. An ordinary
      // ImageView under this id passes the null check but fails the assignment.
      id = R.id.bill_student_photo;
      CircleImageView billStudentPhoto = ViewBindings.findChildViewById(rootView, id);
      if (billStudentPhoto == null) {
        break missingId;
      }

      id = R.id.cancelOrder;
      ImageView cancelOrder = ViewBindings.findChildViewById(rootView, id);
      if (cancelOrder == null) {
        break missingId;
      }

      id = R.id.cart_box;
      RelativeLayout cartBox = ViewBindings.findChildViewById(rootView, id);
      if (cartBox == null) {
        break missingId;
      }

      id = R.id.cart_items_list;
      RecyclerView cartItemsList = ViewBindings.findChildViewById(rootView, id);
      if (cartItemsList == null) {
        break missingId;
      }

      id = R.id.cart_product_name;
      TextView cartProductName = ViewBindings.findChildViewById(rootView, id);
      if (cartProductName == null) {
        break missingId;
      }

      id = R.id.cart_product_photo;
      ImageView cartProductPhoto = ViewBindings.findChildViewById(rootView, id);
      if (cartProductPhoto == null) {
        break missingId;
      }

      id = R.id.cart_product_qty;
      EditText cartProductQty = ViewBindings.findChildViewById(rootView, id);
      if (cartProductQty == null) {
        break missingId;
      }

      id = R.id.catalogue_categories;
      RecyclerView catalogueCategories = ViewBindings.findChildViewById(rootView, id);
      if (catalogueCategories == null) {
        break missingId;
      }

      id = R.id.catalogue_products;
      RecyclerView catalogueProducts = ViewBindings.findChildViewById(rootView, id);
      if (catalogueProducts == null) {
        break missingId;
      }

      id = R.id.catalogue_switcher;
      ImageView catalogueSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (catalogueSwitcher == null) {
        break missingId;
      }

      id = R.id.catalogue_view;
      LinearLayout catalogueView = ViewBindings.findChildViewById(rootView, id);
      if (catalogueView == null) {
        break missingId;
      }

      id = R.id.close_car_box;
      ImageView closeCarBox = ViewBindings.findChildViewById(rootView, id);
      if (closeCarBox == null) {
        break missingId;
      }

      id = R.id.close_payment_pop_up;
      ImageView closePaymentPopUp = ViewBindings.findChildViewById(rootView, id);
      if (closePaymentPopUp == null) {
        break missingId;
      }

      id = R.id.closeZoomedImage;
      ImageView closeZoomedImage = ViewBindings.findChildViewById(rootView, id);
      if (closeZoomedImage == null) {
        break missingId;
      }

      id = R.id.complete_transaction;
      Button completeTransaction = ViewBindings.findChildViewById(rootView, id);
      if (completeTransaction == null) {
        break missingId;
      }

      id = R.id.complete_transaction_wait;
      ProgressBar completeTransactionWait = ViewBindings.findChildViewById(rootView, id);
      if (completeTransactionWait == null) {
        break missingId;
      }

      id = R.id.customer_account;
      LinearLayout customerAccount = ViewBindings.findChildViewById(rootView, id);
      if (customerAccount == null) {
        break missingId;
      }

      id = R.id.deduct_product_stock;
      ImageView deductProductStock = ViewBindings.findChildViewById(rootView, id);
      if (deductProductStock == null) {
        break missingId;
      }

      id = R.id.guestName;
      TextView guestName = ViewBindings.findChildViewById(rootView, id);
      if (guestName == null) {
        break missingId;
      }

      id = R.id.nextStudent;
      Button nextStudent = ViewBindings.findChildViewById(rootView, id);
      if (nextStudent == null) {
        break missingId;
      }

      id = R.id.order_amount_to_pay;
      TextView orderAmountToPay = ViewBindings.findChildViewById(rootView, id);
      if (orderAmountToPay == null) {
        break missingId;
      }

      id = R.id.order_amt;
      TextView orderAmt = ViewBindings.findChildViewById(rootView, id);
      if (orderAmt == null) {
        break missingId;
      }

      id = R.id.order_details;
      LinearLayout orderDetails = ViewBindings.findChildViewById(rootView, id);
      if (orderDetails == null) {
        break missingId;
      }

      id = R.id.order_items_count;
      TextView orderItemsCount = ViewBindings.findChildViewById(rootView, id);
      if (orderItemsCount == null) {
        break missingId;
      }

      id = R.id.order_number;
      TextView orderNumber = ViewBindings.findChildViewById(rootView, id);
      if (orderNumber == null) {
        break missingId;
      }

      id = R.id.order_payment_options;
      RelativeLayout orderPaymentOptions = ViewBindings.findChildViewById(rootView, id);
      if (orderPaymentOptions == null) {
        break missingId;
      }

      id = R.id.payBill;
      Button payBill = ViewBindings.findChildViewById(rootView, id);
      if (payBill == null) {
        break missingId;
      }

      // The payment buttons are looked up one at a time like the other views. bind does not check
      // that they sit inside radioGroup1 or radioGroup2, only that each id exists somewhere below
      // the root.
      id = R.id.payment_dpt;
      RadioButton paymentDpt = ViewBindings.findChildViewById(rootView, id);
      if (paymentDpt == null) {
        break missingId;
      }

      id = R.id.payment_mpesa;
      RadioButton paymentMpesa = ViewBindings.findChildViewById(rootView, id);
      if (paymentMpesa == null) {
        break missingId;
      }

      id = R.id.payment_overdraft;
      RadioButton paymentOverdraft = ViewBindings.findChildViewById(rootView, id);
      if (paymentOverdraft == null) {
        break missingId;
      }

      id = R.id.payment_wasomi;
      RadioButton paymentWasomi = ViewBindings.findChildViewById(rootView, id);
      if (paymentWasomi == null) {
        break missingId;
      }

      id = R.id.pinError;
      TextView pinError = ViewBindings.findChildViewById(rootView, id);
      if (pinError == null) {
        break missingId;
      }

      id = R.id.postError;
      TextView postError = ViewBindings.findChildViewById(rootView, id);
      if (postError == null) {
        break missingId;
      }

      id = R.id.printReceipt;
      Button printReceipt = ViewBindings.findChildViewById(rootView, id);
      if (printReceipt == null) {
        break missingId;
      }

      id = R.id.processingBar;
      ProgressBar processingBar = ViewBindings.findChildViewById(rootView, id);
      if (processingBar == null) {
        break missingId;
      }

      id = R.id.processingBox;
      LinearLayout processingBox = ViewBindings.findChildViewById(rootView, id);
      if (processingBox == null) {
        break missingId;
      }

      id = R.id.product_price;
      TextView productPrice = ViewBindings.findChildViewById(rootView, id);
      if (productPrice == null) {
        break missingId;
      }

      // Each search starts again from rootView, so the order of lookups does not change which
      // views are found. It only decides which id the error names when several are missing.
      id = R.id.radioGroup1;
      RadioGroup radioGroup1 = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup1 == null) {
        break missingId;
      }

      id = R.id.radioGroup2;
      RadioGroup radioGroup2 = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup2 == null) {
        break missingId;
      }

      id = R.id.scanner_container;
      FrameLayout scannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (scannerContainer == null) {
        break missingId;
      }

      id = R.id.shoppingAmt;
      EditText shoppingAmt = ViewBindings.findChildViewById(rootView, id);
      if (shoppingAmt == null) {
        break missingId;
      }

      id = R.id.studentClass;
      TextView studentClass = ViewBindings.findChildViewById(rootView, id);
      if (studentClass == null) {
        break missingId;
      }

      id = R.id.studentName;
      TextView studentName = ViewBindings.findChildViewById(rootView, id);
      if (studentName == null) {
        break missingId;
      }

      id = R.id.successBox;
      LinearLayout successBox = ViewBindings.findChildViewById(rootView, id);
      if (successBox == null) {
        break missingId;
      }

      id = R.id.successMessage;
      TextView successMessage = ViewBindings.findChildViewById(rootView, id);
      if (successMessage == null) {
        break missingId;
      }

      id = R.id.tapCardMessage;
      TextView tapCardMessage = ViewBindings.findChildViewById(rootView, id);
      if (tapCardMessage == null) {
        break missingId;
      }

      id = R.id.textView12;
      TextView textView12 = ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      id = R.id.transaction_note;
      TextView transactionNote = ViewBindings.findChildViewById(rootView, id);
      if (transactionNote == null) {
        break missingId;
      }

      // Looked up as a plain View, so this check only requires that some view has the id; any
      // widget class passes.
      id = R.id.view3;
      View view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      id = R.id.wasomi_pay_pin;
      LinearLayout wasomiPayPin = ViewBindings.findChildViewById(rootView, id);
      if (wasomiPayPin == null) {
        break missingId;
      }

      id = R.id.zoomedImageViewer;
      RelativeLayout zoomedImageViewer = ViewBindings.findChildViewById(rootView, id);
      if (zoomedImageViewer == null) {
        break missingId;
      }

      id = R.id.zoomedStudentAdmn;
      TextView zoomedStudentAdmn = ViewBindings.findChildViewById(rootView, id);
      if (zoomedStudentAdmn == null) {
        break missingId;
      }

      id = R.id.zoomedStudentClass;
      TextView zoomedStudentClass = ViewBindings.findChildViewById(rootView, id);
      if (zoomedStudentClass == null) {
        break missingId;
      }

      id = R.id.zoomedStudentName;
      TextView zoomedStudentName = ViewBindings.findChildViewById(rootView, id);
      if (zoomedStudentName == null) {
        break missingId;
      }

      // This is the last lookup. When it succeeds, control goes on to the constructor call and the
      // block is never broken out of.
      id = R.id.zoomedStudentPhoto;
      ImageView zoomedStudentPhoto = ViewBindings.findChildViewById(rootView, id);
      if (zoomedStudentPhoto == null) {
        break missingId;
      }

      // Reached only when every lookup above found a view. The cast of rootView to
      // ConstraintLayout happens only here, so a root of another type that still contains all the
      // ids passes every check and then fails with ClassCastException at this point.
      return new ActivityShopBinding((ConstraintLayout) rootView, accBalance, accPin,
          addProductStock, addToCart, admNo, amtError, billAgain, billBox, billStudentPhoto,
          cancelOrder, cartBox, cartItemsList, cartProductName, cartProductPhoto, cartProductQty,
          catalogueCategories, catalogueProducts, catalogueSwitcher, catalogueView, closeCarBox,
          closePaymentPopUp, closeZoomedImage, completeTransaction, completeTransactionWait,
          customerAccount, deductProductStock, guestName, nextStudent, orderAmountToPay, orderAmt,
          orderDetails, orderItemsCount, orderNumber, orderPaymentOptions, payBill, paymentDpt,
          paymentMpesa, paymentOverdraft, paymentWasomi, pinError, postError, printReceipt,
          processingBar, processingBox, productPrice, radioGroup1, radioGroup2, scannerContainer,
          shoppingAmt, studentClass, studentName, successBox, successMessage, tapCardMessage,
          textView12, transactionNote, view3, wasomiPayPin, zoomedImageViewer, zoomedStudentAdmn,
          zoomedStudentClass, zoomedStudentName, zoomedStudentPhoto);
    }
    // Reached only through a break, with id holding the resource id of the first lookup that came
    // back null. getResourceName turns that number into package:type/entry form, ending in
    // id/payBill for the payBill view, so the message names the view and not a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // This exception reaches callers of bind and of both inflate methods, since neither inflate
    // method catches it. For a missing payBill the message reads "Missing required view with ID: "
    // followed by the full resource name ending in id/payBill.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
